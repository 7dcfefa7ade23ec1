/*
 * Sends one chunk as a POST to the upload_chunks endpoint and turns the reply into an
 * UploadStatusResponse for ChunkUploadController. The constructor fills the request parameters
 * from a ChunkParams and executes at once, so each sendChunk call makes one request. onRetry sends
 * a connected-to-server broadcast for the first chunk. parseChunkResponse maps the JSON to either
 * a status reply or an error reply, and returns null when it cannot.
 */
package com.dravano.mediauploadcontroller;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dravano.application.GlobalContext;
import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.request.FileAttachment;
import com.dravano.api.request.BaseRequest;
import com.dravano.api.request.BaseResult;
import com.dravano.api.request.MessageType;
import com.dravano.api.request.RequestMethod;
import com.dravano.api.request.ResultListener;
import com.dravano.net.response.UploadState;
import com.dravano.net.response.UploadStatusResponse;
import com.dravano.ui.HomeScreen;
import com.dravano.ui.UiEvent;
import com.dravano.util.text.StringPair;
import com.dravano.util.text.StringUtils;
import com.priberio.mirage.R;
import com.priberio.mirage.contacts.services.ServiceContactsManager;
import com.priberio.mirage.data.Media;

import java.util.List;

public final class UploadChunksRequest extends BaseRequest
{
   private boolean firstChunk;
   private List<Media> recipients;

   public UploadChunksRequest ( final ResultListener<UploadStatusResponse> listener , final ChunkParams chunkParams )
   {
      super ( listener );

      // The attachment gets the file path, offset, chunk size, chunk index and total. Its first
      // argument is true only for photos.
      params.put ( new FileAttachment ( chunkParams.type == MessageType.PHOTO , "file" , chunkParams.filePath , chunkParams.offset , chunkParams.chunkSize , chunkParams.chunkNumber , chunkParams.totalChunks ) );
      
      recipients = chunkParams.recipients;

      // user_to_id, set to the path, is added only for a single locked recipient; several
      // recipients or an unlocked one leave it out.
      if ( recipients.size() == 1 && recipients.get(0).isLocked() )
      {
         params.put ( "user_to_id" , recipients.get(0).getPath() );
      }
      
      // Kept for onRetry, which acts only on chunk 0.
      firstChunk = chunkParams.chunkNumber == 0 ? true : false;

      params.put ( "num" , String.valueOf ( chunkParams.chunkNumber ) );
      // Both ChunkParams constructors set totalSize to 0, so submit is always "0".
      params.put ( "submit" , String.valueOf ( chunkParams.totalSize ) );
      params.put ( "total" , String.valueOf ( chunkParams.totalChunks ) );
      // Only ChunkParams built after a reply carry a token, so the first chunk and its resends
      // send neither utid nor validity.
      if ( chunkParams.uploadToken != null )
      {
         params.put ( "utid" , chunkParams.uploadToken );
         params.put ( "validity" , String.valueOf ( chunkParams.validity ) );
      }
      // Executing from the constructor means that creating the object sends the request.
      execute ();
   }

   // //// Protected methods \\\\\\

   @Override
   protected final boolean supportsRetry ()
   {
      return true;
   }

   @Override
   protected final void onRetry ()
   {
      // The broadcast goes out only for the first chunk, and only for several recipients or for a
      // single one that ServiceContactsManager does not contain.
      if ( firstChunk )
      {
         if ( recipients.size () > 1 || !ServiceContactsManager.getInstance ().containsContact ( recipients.get (0) ) )
         {
            final Intent onServerConnectedIntent = new Intent ( HomeScreen.BROADCAST_ACTION );
            final String name;
            if ( recipients.size () == 1 )
            {
               name = recipients.get (0).getTitle ();
            }
            else
            {
               // Several recipients are named with the bulk text, with its {X} replaced by the
               // count.
               name = StringUtils.replaceAll ( GlobalContext.getInstance ().getString ( R.string.home_screen_bulk_message_sent_text ) , new StringPair ( "{X}" , String.valueOf ( recipients.size () ) ) );
            }
            onServerConnectedIntent.putExtra ( "message_recipient_name" , name );
            
            // Same key format as broadcastSendMediaSuccess: the path, or the id when the path is
            // empty, each followed by a comma.
            String receiverLookupKey = "";
            for ( Media m : recipients )
            {
               String lookUpKey = TextUtils.isEmpty ( m.getPath () ) ? String.valueOf ( m.getId () ) : m.getPath ();
               receiverLookupKey += lookUpKey + ",";
            }
            
            onServerConnectedIntent.putExtra ( "receiver_lookup_key" , receiverLookupKey );
            onServerConnectedIntent.putExtra ( "broadcast_action_type" , UiEvent.SUCCESSFULLY_CONNECTED_TO_SERVER_EVENT.name () );
            GlobalContext.getInstance ().sendBroadcast ( onServerConnectedIntent );
         }
      }
   }

   // //// Override methods \\\\\\
   @Override
   protected final String getUrl ()
   {
      return ServerUrls.uploadUrl + "upload_chunks";
   }

   @Override
   protected final int getMethod ()
   {
      return RequestMethod.POST;
   }

   @Override
   protected final BaseResult parseResponse ( final SafeJsonObject json )
   {
      return parseChunkResponse ( json );
   }

   /**
    * Reads success at the top level and every other field from payload.
    */
   private UploadStatusResponse parseChunkResponse ( final SafeJsonObject json )
   {
      try
      {
         if ( json != null )
         {
            final SafeJsonObject payload = json.getObject ( "payload" );
            // A successful reply yields the token, total, validity and a status mapped through
            // UploadState.fromCode.
            if ( json.getBoolean ( "success" ) )
            {
               final String token = payload.getString ( "utid" );
               final Integer time = payload.getInt ( "total" );
               final Integer validity = payload.getInt ( "validity" );
               final Integer status = payload.getInt ( "status" );
               return new UploadStatusResponse ( token , time , validity , UploadState.fromCode ( status ) );

            }
            else
            {
               final Integer errorCode = payload.optInt ( "code" );
               final String errorMessage = payload.optString ( "userInfo" );
               // Error code 2600 is flagged as an expired session.
               final boolean errorSessionExpired = errorCode.intValue () == 2600;
               return new UploadStatusResponse ( errorCode , errorMessage , errorSessionExpired );
            }
         }
      }
      catch ( final Exception e )
      {
         // Any exception, like a null json, yields null, which ChunkUploadController treats as a
         // failed attempt and retries.
         Log.e ( "UploadChunkRequest" , "Error while parsing " + getUrl () + " (Media Upload) response : " + e.getMessage () );
      }
      return null;
   }

}
