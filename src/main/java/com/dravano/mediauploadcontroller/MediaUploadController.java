/*
 * Starts a media upload and holds the static helpers used around it. startUpload reads two
 * configuration values to pick the chunk size and builds the first ChunkParams. It hands that to a
 * ChunkUploadController together with an UploadCompletionCallback holding this controller, the
 * params, the context and the progress flag. The helpers tell the home screen what happened
 * through broadcasts on HomeScreen.BROADCAST_ACTION, each tagged with a "broadcast_action_type"
 * extra naming a UiEvent. They also log sent messages to analytics, create the message metadata
 * request, and show a dialog or a notification when an upload fails.
 */
package com.dravano.mediauploadcontroller;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.dravano.analytics.AnalyticsEvent;
import com.dravano.analytics.AnalyticsManager;
import com.dravano.application.GlobalContext;
import com.dravano.application.ImageSize;
import com.dravano.cachemanager.toolbox.CachedImage;
import com.dravano.config.ConfigurationManager;
import com.dravano.api.request.MessageType;
import com.dravano.api.request.MessageParams;
import com.dravano.api.request.UploadMessageMetadataRequest;
import com.dravano.ui.HomeScreen;
import com.dravano.ui.UiEvent;
import com.dravano.ui.contactswidget.ContactItem;
import com.dravano.util.text.StringPair;
import com.dravano.util.text.StringUtils;
import com.priberio.mirage.R;
import com.priberio.mirage.contacts.services.ServiceEntry;
import com.priberio.mirage.data.Group;
import com.priberio.mirage.data.Media;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public final class MediaUploadController
{
   private static final CharSequence PLACEHOLDER_USERNAME = "{username}" , PLACEHOLDER_SHORT_URL = "{shortURL}";
   /**
    * Set from each job in startUpload, so the latest job's contact replaces any earlier one.
    */
   ContactItem                       contact;

   /**
    * Blocks the calling thread for five seconds between starting HomeScreen and sending the
    * broadcast, so the screen has been started that long before the SMS request goes out. An
    * interrupt only cuts the wait short.
    */
   static void openHomeScreenAndSendSms ( final Context context , final String smsBody , final List<String> phoneNumbers )
   {
      final Intent homeScreenIntent = new Intent ( context , HomeScreen.class );
      homeScreenIntent.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );
      context.startActivity ( homeScreenIntent );
      try
      {
         Thread.sleep ( 5000L );
      }
      catch ( final InterruptedException e )
      {
      }
      // putStringArrayListExtra needs an ArrayList, so any other List type is copied first.
      final ArrayList<String> phoneNumberList = phoneNumbers instanceof ArrayList ? ( ArrayList<String> ) phoneNumbers : new ArrayList<> ( phoneNumbers );
      final Intent sendSmsIntent = new Intent ( HomeScreen.BROADCAST_ACTION );
      sendSmsIntent.putExtra ( "sms_body" , smsBody );
      sendSmsIntent.putStringArrayListExtra ( "sms_phone_numbers" , phoneNumberList );
      sendSmsIntent.putExtra ( "send_sms_after_upload" , true );
      sendSmsIntent.putExtra ( "broadcast_action_type" , UiEvent.SEND_SMS.name () );
      GlobalContext.getInstance ().sendBroadcast ( sendSmsIntent );
   }

   /**
    * A null messageParams logs nothing. The platform entry reads the first recipient, so the list
    * must hold at least one, and an empty path there counts as SMS.
    */
   static void reportMessageSent ( final MessageParams messageParams , final boolean sent )
   {
      if ( messageParams != null )
      {
         final HashMap<String, String> properties = new HashMap<> ( 4 );
         properties.put ( "type" , messageParams.type.getValue () );
         properties.put ( "added_text" , TextUtils.isEmpty ( messageParams.text ) ? "No text" : "Text" );
         properties.put ( "status" , sent ? "Sent" : "Failed" );
         properties.put ( "platform" , TextUtils.isEmpty ( messageParams.recipients.get ( 0 ).getPath () ) ? "SMS" : "Mirage" );
         // Camera_type comes from autoSend, where true gives Front, and is recorded only for
         // non-text messages.
         if ( messageParams.type != MessageType.TEXT )
         {
            properties.put ( "Camera_type" , messageParams.autoSend ? "Front" : "back" );
         }
         // More than one recipient is logged as Broadcast, a single Group as Group, and any other
         // single recipient as Single Contact.
         properties.put ( "Destination" , messageParams.recipients.size () > 1 ? "Broadcast"
                 : !messageParams.recipients.isEmpty () && messageParams.recipients.get ( 0 ) instanceof Group ? "Group" : "Single Contact" );
         properties.put ( "Filter usage" , messageParams.caption );
         AnalyticsManager.getInstance ().logEvent ( AnalyticsEvent.MESSAGE_SENT , properties );
      }
   }

   /**
    * When the app is in the foreground, context is cast to Activity to reach the UI thread, so it
    * must be one in that case.
    */
   static void showUploadFailedNotification ( final MediaUploadController controller , final Context context , final UploadParams uploadParams )
   {
      // the flag is set while an activity is resumed (see MirageActivity.onResume), so it means in the foreground
      if ( GlobalContext.isInForeground () )
      {
         ( ( Activity ) context ).runOnUiThread ( new UploadFailedDialogRunnable ( controller , context , uploadParams ) );
      }
      else
      {
         // Outside the foreground a notification is built instead, and one random id is put into
         // both intents as notificationId.
         final Random random = new Random ();
         final Intent retryIntent = new Intent ( context , MirageUploadIntentReciever.class );
         final int notificationId = random.nextInt ();
         retryIntent.setAction ( "com.dravano.ACTION_RETRY_UPLOAD" );
         retryIntent.putExtra ( "notificationId" , notificationId );
         final Intent cancelIntent = new Intent ( context , MirageUploadIntentReciever.class );
         cancelIntent.setAction ( "com.dravano.ACTION_RETRY_UPLOAD" );
         cancelIntent.putExtra ( "notificationId" , notificationId );
         final Bundle bundle = new Bundle ();
         // Only the retry intent carries the UploadParams, as a Serializable extra.
         bundle.putSerializable ( "message_upload_params" , uploadParams );
         retryIntent.putExtras ( bundle );
         // Random request codes keep these two PendingIntents apart. They share an action and a
         // component, and with flags 0 a matching existing PendingIntent would be returned with
         // its old extras.
         final PendingIntent retryPendingIntent = PendingIntent.getBroadcast ( context , random.nextInt () , retryIntent , 0 );
         final PendingIntent cancelPendingIntent = PendingIntent.getBroadcast ( context , random.nextInt () , cancelIntent , 0 );
         final NotificationCompat.Builder builder = new NotificationCompat.Builder ( context );
         builder.setContentIntent ( retryPendingIntent );
         builder.setTicker ( context.getString ( R.string.upload_failed_dialog ) );
         builder.setContentTitle ( context.getString ( R.string.upload_failed_dialog ) );
         // {name} is replaced with the first recipient's title. getFirstRecipient returns null for
         // an empty list, so at least one recipient is needed here.
         builder.setContentText ( StringUtils.replaceAll ( context.getString ( R.string.upload_failed_text ) ,
                 new StringPair ( "{name}" , uploadParams.getFirstRecipient ().getTitle () ) ) );
         // Uses the first recipient's cached small image when there is one, and otherwise the
         // notification icon resource.
         final CachedImage cachedImage = GlobalContext.getImageCache ().getImage ( null , uploadParams.getFirstRecipient ().getImageUrl () , ImageSize.SMALL );
         builder.setLargeIcon ( cachedImage != null ? cachedImage.getBitmap ()
                 : BitmapFactory.decodeResource ( context.getResources () , R.drawable.notification_icon ) );
         builder.setSmallIcon ( R.drawable.notification_icon );
         builder.setAutoCancel ( true );
         builder.addAction ( R.drawable.cancel , context.getString ( R.string.cancel ) , cancelPendingIntent );
         builder.addAction ( R.drawable.back_navigation , context.getString ( R.string.upload_failed_retry ) , retryPendingIntent );
         final Notification notification = builder.build ();
         ( ( NotificationManager ) context.getSystemService ( Context.NOTIFICATION_SERVICE ) ).notify ( notificationId , notification );
      }
   }

   /**
    * Copies the upload fields, including the chunk count and the token, into MessageParams and
    * creates the metadata request. Its UploadResultListener gets the same controller, context,
    * progress flag and params.
    */
   static void sendMessage ( final MediaUploadController controller , final Context context , final UploadParams uploadParams , final boolean showProgress )
   {
      final MessageParams messageParams = new MessageParams ( uploadParams.type , uploadParams.uploadId , uploadParams.caption , uploadParams.recipients ,
              uploadParams.chunkCount , uploadParams.uploadToken , uploadParams.filtered , uploadParams.filterUsage );
      new UploadMessageMetadataRequest ( new UploadResultListener ( controller , uploadParams , context , showProgress , messageParams ) , messageParams );
   }

   static void broadcastServiceMessage ( final ServiceEntry serviceContact , final String shortUrl , final Media receiver )
   {
      final Intent serviceMessageIntent = new Intent ( HomeScreen.BROADCAST_ACTION );
      serviceMessageIntent.putExtra ( "store_link" , serviceContact.getStoreLink () );
      serviceMessageIntent.putExtra ( "short_url" , shortUrl );
      serviceMessageIntent.putExtra ( "receiver_lookup_key" , receiver.getPath () );
      serviceMessageIntent.putExtra ( "broadcast_action_type" , UiEvent.HANDLE_SERVICE_MESSGAE.name () );
      GlobalContext.getInstance ().sendBroadcast ( serviceMessageIntent );
   }

   /**
    * The key lists each recipient's path, or its id when the path is empty, each followed by a
    * comma: paths "a" and "" with id 7 give "a,7,". One recipient is named by title, and several
    * use the bulk text with {X} set to the count.
    */
   static void broadcastSendMediaSuccess ( final List<Media> recipients )
   {
      final Intent sendSuccessIntent = new Intent ( HomeScreen.BROADCAST_ACTION );
      String receiverLookupKey = "";
      for ( Media m : recipients )
      {
         receiverLookupKey += ( TextUtils.isEmpty ( m.getPath () ) ? String.valueOf ( m.getId () ) : m.getPath () ) + ",";
      }
      sendSuccessIntent.putExtra ( "receiver_lookup_key" , receiverLookupKey );
      sendSuccessIntent.putExtra ( "message_recipient_name" , recipients.size () == 1 ? recipients.get ( 0 ).getTitle ()
              : StringUtils.replaceAll ( GlobalContext.getInstance ().getString ( R.string.home_screen_bulk_message_sent_text ) ,
              new StringPair ( "{X}" , String.valueOf ( recipients.size () ) ) ) );
      sendSuccessIntent.putExtra ( "broadcast_action_type" , UiEvent.SEND_MEDIA_SUCCESS.name () );
      GlobalContext.getInstance ().sendBroadcast ( sendSuccessIntent );
   }

   /**
    * Does nothing when success is true, so callers pass false to report a failure.
    */
   static void sendUploadFailedBroadcast ( final boolean success )
   {
      if ( !success )
      {
         // send broadcast that the upload has failed.
         final Intent sendFailedIntent = new Intent ( HomeScreen.BROADCAST_ACTION );
         sendFailedIntent.putExtra ( "broadcast_action_type" , UiEvent.SEND_MEDIA_FAILED_EVENT.name () );
         GlobalContext.getInstance ().sendBroadcast ( sendFailedIntent );
      }
   }

   /**
    * Chunking applies only when the config flag is on and the configured size is positive.
    * Otherwise the chunk size is the file length, which ChunkParams counts as exactly one chunk.
    */
   public final void startUpload ( final Context context , final UploadJob uploadJob )
   {
      contact = uploadJob.contact;
      final UploadParams uploadParams = uploadJob.params;
      final boolean showProgress = uploadJob.showProgress;
      final boolean useChunks = ConfigurationManager.getInstance ().getBoolean ( "NetworkMisc.EnableUploadInChunks" , false );
      final int configChunkSize = ConfigurationManager.getInstance ().getInt ( "NetworkMisc.UploadInChunksChunkSize" , 0 );
      int chunkSize;
      if ( useChunks && configChunkSize > 0 )
      {
         chunkSize = configChunkSize;
      }
      else
      {
         // File.length() returns 0 for a missing file. The RandomAccessFile in ChunkParams then
         // throws, which lands in the catch below.
         chunkSize = ( int ) new File ( uploadParams.filePath ).length ();
      }
      ChunkParams chunkParams = null;
      try
      {
         chunkParams = new ChunkParams ( uploadParams.type , uploadParams.filePath , chunkSize , uploadParams.recipients );
      }
      catch ( final IOException e )
      {
         Log.e ( "MediaUploadController" , "file path incorrect in UploadChunksRequestParams" );
      }
      // Without a ChunkParams, no ChunkUploadController is created and no callback fires; only the
      // failure broadcast is sent.
      if ( chunkParams != null )
      {
         new ChunkUploadController ( chunkParams , new UploadCompletionCallback ( this , uploadParams , context , showProgress ) );
      }
      else
      {
         // sending the broadcast with failed flag
         sendUploadFailedBroadcast ( false );
      }
   }
}
