/*
 * Drives a file upload one chunk at a time, and sends the first chunk as soon as it is
 * constructed. Each server reply reaches the listener inside sendChunk. The listener then sends
 * the next chunk, resends the current one, schedules a delayed retry through RetryTask and the
 * shared Timer, or ends the upload through the ChunkCallback. RetryTask and ConnectivityReceiver
 * read and change this object's package-private fields (chunkParams, retryTask, retryReceiver,
 * receiverRegistered, timer, callback), so all three share one retry state. The timer is cancelled
 * on the pending, READY, error-reply and retries-exhausted outcomes.
 */
package com.dravano.mediauploadcontroller;

import android.content.Context;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import com.dravano.application.GlobalContext;
import com.dravano.net.NetUtil;
import com.dravano.api.request.ResultListener;
import com.dravano.net.response.UploadStatusResponse;

import java.util.Timer;
import java.util.TimerTask;

public final class ChunkUploadController
{
   static String                  LOG_TAG        = "UploadInChunksController";
   int                            chunkSizeBytes;
   final ChunkCallback            callback;
   /**
    * chunkIndex is the index of the chunk now in flight and goes up by one on each WAIT reply.
    */
   public int                     chunkIndex     = 0, maxChunkSize;
   public String                  uploadToken    = null;
   String                         filePath       = null;
   public ChunkParams             chunkParams;
   /**
    * A cancelled Timer rejects new tasks, so it is cancelled only on outcomes that end the upload.
    */
   final Timer                    timer          = new Timer ();
   /**
    * The most recent retry, kept so ConnectivityReceiver can cancel it and run it early.
    */
   TimerTask                      retryTask;
   ConnectivityReceiver           retryReceiver;
   /**
    * Tracks whether retryReceiver is registered. RetryTask checks it before unregistering, and
    * ConnectivityReceiver clears it.
    */
   boolean                        receiverRegistered;
   /**
    * Checked before each send and before each callback.
    */
   boolean                        cancelled      = false;
   int                            totalChunks;
   private long                   startTime;

   public ChunkUploadController ( final ChunkParams chunkParams , final ChunkCallback callback )
   {
      this.chunkParams = chunkParams;
      this.callback = callback;
      // Holds this starting value only until the first reply. After that it holds the reply's
      // limit, which getRemainingTime counts down in seconds.
      maxChunkSize = 256 * 1024;
      chunkSizeBytes = chunkParams.chunkSize;
      // Start of the window that getRemainingTime measures. elapsedRealtime is used, so changes to
      // the wall clock do not shift it.
      startTime = SystemClock.elapsedRealtime ();

      this.totalChunks = chunkParams.totalChunks;
      this.filePath = chunkParams.filePath;
      // The first request is sent from the constructor, so callers need not keep a reference to
      // this object, and startUpload does not keep one.
      sendChunk ( chunkParams );
   }

   /**
    * Creating the request executes it. The anonymous listener picks the next step from the reply.
    */
   final void sendChunk ( final ChunkParams chunkParams )
   {
      if ( !cancelled )
      {
         new UploadChunksRequest ( new ResultListener<UploadStatusResponse> ()
         {
            @Override
            public final void onResult ( final UploadStatusResponse result )
            {
               if ( !cancelled )
               {
                  // parseChunkResponse returns null when the body is missing or cannot be parsed,
                  // and that case leads to a delayed resend of the same chunk.
                  if ( result == null )
                  {
                     retryTask = new RetryTask ( ChunkUploadController.this );

                     // With no network, a ConnectivityReceiver is registered so the retry can run
                     // early if a connection returns before the timer fires.
                     final boolean isNetworkDown = !NetUtil.isNetworkAvailable ();
                     if ( isNetworkDown )
                     {
                        final Context context = GlobalContext.getInstance ();
                        if ( retryReceiver == null )
                        {
                           retryReceiver = new ConnectivityReceiver ( ChunkUploadController.this );
                           if ( !receiverRegistered )
                           {
                              context.registerReceiver ( retryReceiver , new IntentFilter ( "android.net.conn.CONNECTIVITY_CHANGE" ) );
                              receiverRegistered = true;
                           }
                        }
                     }
                     else
                     {
                        // server error;
                        Log.e ( LOG_TAG , "Network is NOT down, most probably server returned error" );
                        if ( !cancelled )
                        {
                           // The failure is reported here with pending false, and the delayed
                           // retry below is scheduled in both branches.
                           callback.onChunkResult ( false , uploadToken , false );
                        }
                     }

                     // Try to resend the chunk in 5 seconds
                     timer.schedule ( retryTask , 5000 );
                  }
                  else
                  {
                     // The token and limit from every reply replace the stored ones, including
                     // from replies that are not successful.
                     uploadToken = result.message;
                     maxChunkSize = result.limit;
                     final boolean success = result.success;
                     final boolean hasStatus = result.state != null;
                     final boolean pending = result != null && result.pending;
                     // A pending reply ends the upload here, and the callback gets success false
                     // with pending true.
                     if ( pending )
                     {
                        timer.cancel ();
                        callback.onChunkResult ( false , uploadToken , pending );
                        return;
                     }
                     else if ( success && hasStatus )
                     {
                        switch ( result.state )
                        {
                           // With 262144-byte chunks, the first WAIT sets chunkIndex to 1 and the
                           // next offset to 262144. The fresh ChunkParams starts with retryCount
                           // 0, so each chunk gets its own retry budget.
                           case WAIT:
                              if ( !cancelled )
                              {
                                 chunkIndex++;
                                 final ChunkParams nextChunk = new ChunkParams ( ChunkUploadController.this.chunkParams.type , chunkIndex , filePath , chunkIndex * chunkSizeBytes , chunkSizeBytes , totalChunks ,
                                         uploadToken , getRemainingTime () );
                                 // The field-by-field constructor leaves recipients null, so they
                                 // are copied over from the previous chunk.
                                 nextChunk.recipients = ChunkUploadController.this.chunkParams.recipients;
                                 ChunkUploadController.this.chunkParams = nextChunk;
                                 sendChunk ( nextChunk );
                              }
                              break;
                           // READY is the only outcome that is reported as a success.
                           case READY:
                              timer.cancel ();
                              if ( !cancelled )
                              {
                                 callback.onChunkResult ( true , uploadToken , pending );
                              }
                              break;
                           case ERR_INVALID_PARAMS:
                              Log.e ( LOG_TAG , "ERR_INVALID_PARAMS" );
                              timer.cancel ();
                              if ( !cancelled )
                              {
                                 callback.onChunkResult ( false , uploadToken , pending );
                              }
                              break;
                           // Any other state resends the same chunk. This retryCount is the same
                           // field that RetryTask raises: counts 0, 1 and 2 lead to a resend, and
                           // a reply that arrives at count 3 ends the upload.
                           default:
                              if ( ChunkUploadController.this.chunkParams.retryCount >= 3 )
                              {
                                 Log.e ( LOG_TAG , result.state.name () );
                                 timer.cancel ();
                                 if ( !cancelled )
                                 {
                                    callback.onChunkResult ( false , uploadToken , pending );
                                 }
                              }
                              else
                              {
                                 ChunkUploadController.this.chunkParams.retryCount++;
                                 // validity is recomputed so the resend carries the time left at
                                 // the moment it goes out.
                                 ChunkUploadController.this.chunkParams.validity = getRemainingTime ();
                                 sendChunk ( ChunkUploadController.this.chunkParams );
                              }
                              break;
                        }
                     }
                     else
                     {
                        if ( !success )
                        {
                           Log.e ( LOG_TAG , "chunk unsuccessful with error : " + result.error );
                        }
                        else
                        {
                           Log.e ( LOG_TAG , "response.status = null, even though 'success' was returned" );
                        }
                        timer.cancel ();
                        if ( !cancelled )
                        {
                           callback.onChunkResult ( false , uploadToken , pending );
                        }
                     }
                  }
               }
            }
         } , chunkParams );
      }
   }

   /**
    * Returns maxChunkSize minus whole seconds since construction. For example, a limit of 600
    * after 45.9 s gives 600 - 45 = 555, and the result is negative once the limit has passed.
    */
   final int getRemainingTime ()
   {
      final long stopTime = SystemClock.elapsedRealtime ();
      final int result = maxChunkSize - ( int ) ( ( stopTime - startTime ) / 1000 );
      return result;
   }

   public final boolean isCancelled ()
   {
      return cancelled;
   }
}
