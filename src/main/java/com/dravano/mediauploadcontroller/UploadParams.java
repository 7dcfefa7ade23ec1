/*
 * Carries a message upload's file, type, caption, recipients and token between the upload steps.
 * It is Serializable so showUploadFailedNotification can put it in a Bundle on the retry intent.
 */
package com.dravano.mediauploadcontroller;

import com.dravano.api.request.MessageType;
import com.priberio.mirage.data.Media;

import java.io.Serializable;
import java.util.List;

public final class UploadParams implements Serializable
{
   /**
    * Fixed, so a copy serialized into a pending retry intent still deserializes after compatible
    * changes to the class.
    */
   private static final long serialVersionUID = -7471743559800479987L;
   public final String       filePath;
   public final MessageType  type;
   public final int          chunkCount;
   public final String       uploadId;
   public final String       caption;
   public final List<Media>  recipients;
   /**
    * Starts null and is not final; sendMessage passes it on to MessageParams.
    */
   public String             uploadToken;
   public boolean            filtered;
   public String             filterUsage;

   public UploadParams ( final String filePath , final MessageType type , final int chunkCount , final String uploadId , final String caption , final List<Media> recipients , final boolean filtered ,
           final String filterUsage )
   {
      this.filePath = filePath;
      this.type = type;
      this.chunkCount = chunkCount;
      this.uploadId = uploadId;
      this.caption = caption;
      this.recipients = recipients;
      uploadToken = null;
      this.filtered = filtered;
      this.filterUsage = filterUsage;
   }

   public final boolean hasMultipleRecipients ()
   {
      return recipients != null && recipients.size () > 1;
   }

   /**
    * Returns null for a null or empty list, so callers that dereference the result need at least
    * one recipient.
    */
   public final Media getFirstRecipient ()
   {
      return recipients != null && recipients.size () > 0 ? recipients.get ( 0 ) : null;
   }
}
