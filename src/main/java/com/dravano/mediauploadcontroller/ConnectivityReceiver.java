/*
 * Restarts a stalled chunk upload when connectivity returns. On a connected active network, it
 * cancels the controller's scheduled retry so the timer will not run it again, runs that retry at
 * once on the broadcast thread, and then unregisters itself. Broadcasts that report no connection
 * are ignored, and any exception thrown while handling one is swallowed.
 */
package com.dravano.mediauploadcontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityReceiver extends BroadcastReceiver
{
   final ChunkUploadController controller;

   ConnectivityReceiver ( final ChunkUploadController controller )
   {
      this.controller = controller;
   }

   @Override
   public final void onReceive ( final Context context , final Intent intent )
   {
      try
      {
         final ConnectivityManager cm = ( ConnectivityManager ) context.getSystemService ( Context.CONNECTIVITY_SERVICE );

         final NetworkInfo netInfo = cm.getActiveNetworkInfo ();
         if ( netInfo != null && netInfo.isConnected () )
         {
            if ( controller.retryTask != null )
            {
               controller.retryTask.cancel ();
               controller.retryTask.run ();
            }
            
            
            context.unregisterReceiver ( this );
            controller.receiverRegistered = false;
         }
      }
      catch ( final Throwable e )
      {
      }
   }
}
