/*
 * Describes one chunk request: the file, the byte offset and length, the chunk index, the total
 * chunk count and, once the server has sent one, the upload token. The file-based constructor
 * builds the first chunk and counts the chunks by opening the file. ChunkUploadController builds
 * every later chunk with the field-by-field constructor. validity and retryCount stay mutable, so
 * a retry can resend the same object with a refreshed validity and a higher count.
 */
package com.dravano.mediauploadcontroller;

import com.dravano.api.request.MessageType;
import com.priberio.mirage.data.Media;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

public final class ChunkParams
{
   public final MessageType type;
   public final int         chunkNumber, totalSize;
   public final String      filePath;
   public final int         offset;
   public final int         chunkSize;
   public final String      uploadToken;
   public final int         totalChunks;
   public int               validity, retryCount;
   /**
    * Not final and not set by the second constructor, so callers copy it across by hand.
    */
   public List<Media> recipients;

   /**
    * Throws IOException when the file cannot be opened for reading, and startUpload turns that
    * into a failure broadcast. The token stays null and validity stays 0, so the first request
    * sends neither.
    */
   public ChunkParams ( final MessageType type , final String filePath , final int chunkSize , List<Media> recipients ) throws IOException
   {
      RandomAccessFile f = null;
      uploadToken = null;
      this.type = type;
      chunkNumber = 0;
      totalSize = 0;
      this.filePath = filePath;
      offset = 0;
      this.chunkSize = chunkSize;
      retryCount = 0;
      this.recipients = recipients;

      try
      {
         f = new RandomAccessFile ( filePath , "r" );
         // A file of exactly one chunk size is one chunk. Otherwise the count is length /
         // chunkSize rounded up, with an empty file counted as one chunk. For example, 600000 bytes
         // at 262144 gives 3, and 524288 bytes gives 2.
         if ( f.length () == this.chunkSize )
         {
            totalChunks = 1;
         }
         else
         {
            totalChunks = ( int ) ( ( ( f.length () - 1 ) / this.chunkSize + 1 ) );
         }
      }
      finally
      {
         // Closing in finally releases the file handle even when length() throws.
         if ( f != null )
         {
            f.close ();
         }
      }
   }

   /**
    * ChunkUploadController passes chunkNumber * chunkSize as the offset. For example, chunk 2 of
    * 262144-byte chunks starts at 524288.
    */
   public ChunkParams ( final MessageType type , final int chunkNumber , final String filePath , final int offset , final int chunkSize , final int totalChunks , final String uploadToken , final int validity)
   {
      this.type = type;
      this.chunkNumber = chunkNumber;
      totalSize = 0;
      this.filePath = filePath;
      this.offset = offset;
      this.chunkSize = chunkSize;
      this.totalChunks = totalChunks;
      this.uploadToken = uploadToken;
      this.validity = validity;
      retryCount = 0;
   }
}
