/*
 * Resends the controller's current chunk. It runs either on the Timer thread five seconds after a
 * null reply or directly from ConnectivityReceiver. It first unregisters the connectivity receiver
 * if that is still registered. It then uses the same retryCount as ChunkUploadController's own
 * resend path: below 3 it raises the count, refreshes validity and resends; at 3 it cancels the
 * timer and reports failure.
 */
package com.dravano.mediauploadcontroller;

import android.content.Context;
import android.util.Log;

import com.dravano.application.GlobalContext;

import java.util.TimerTask;

final class RetryTask extends TimerTask
{
   final ChunkUploadController controller;

   public RetryTask ( final ChunkUploadController controller )
   {
      this.controller = controller;
   }

   @Override
   public final void run ()
   {
      if ( controller.retryReceiver != null )
      {
         final Context context = GlobalContext.getInstance ();
         if ( controller.receiverRegistered )
         {
            context.unregisterReceiver ( controller.retryReceiver );
            controller.receiverRegistered = false;
         }
      }

      if ( controller.chunkParams.retryCount >= 3 )
      {
         Log.e ( ChunkUploadController.LOG_TAG , "Too many retries" );
         controller.timer.cancel ();
         if ( !controller.isCancelled () )
         {
            controller.callback.onChunkResult ( false , controller.uploadToken , false );
         }
      }
      else
      {
         controller.chunkParams.retryCount++;
         controller.chunkParams.validity = controller.getRemainingTime ();
         controller.sendChunk ( controller.chunkParams );
      }
   }
}
