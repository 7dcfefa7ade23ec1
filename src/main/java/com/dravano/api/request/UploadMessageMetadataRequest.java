/*
 * Posts a message's metadata to message, built from a MessageParams, and turns the reply into an
 * AuthResponse. The constructor picks how recipients are addressed. A single recipient goes as
 * user_to_id or as indexed user_to_number params. Any other count goes as a JSON "bulk" object in
 * user_to_id. Phone-number addressing happens only when the Misc.EnableSmsSendingViaServer setting
 * is on, with false as the default. On success a Recipient in the reply is saved to the
 * ContactRepository; otherwise a URL for the message is derived.
 */
package com.dravano.api.request;

import android.text.TextUtils;
import android.util.Log;

import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.response.AuthResponse;
import com.dravano.config.ConfigurationManager;
import com.priberio.mirage.contacts.MutableContact;
import com.priberio.mirage.contacts.services.ServiceContactsManager;
import com.priberio.mirage.contacts.services.ServiceEntry;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.EntityFactory;
import com.priberio.mirage.data.Media;
import com.priberio.mirage.data.Contact2;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UploadMessageMetadataRequest extends BaseRequest {
    /**
     * Read once in the constructor, so later changes to the setting do not affect a request
     * already built.
     */
    private boolean smsSendingEnabled;

    public UploadMessageMetadataRequest(final ResultListener<AuthResponse> listener, MessageParams message) {
        super(listener);

        ConfigurationManager configurationManager = ConfigurationManager.getInstance();

        this.smsSendingEnabled = configurationManager.getBoolean("Misc.EnableSmsSendingViaServer", false);

        this.message = message;
        // Lower-cased with Locale.US so the value does not depend on the device's locale rules.
        params.add("type", message.type.getValue().toLowerCase(Locale.US));
        params.add("file", message.file);

        // TEXT counts as an image here, so PHOTO and TEXT send jpg, while VIDEO and VOICE send
        // mp4.
        final boolean isImage = message.type == MessageType.PHOTO || message.type == MessageType.TEXT;
        params.add("extension", isImage ? "jpg" : "mp4");

        // Only video messages carry an orientation param.
        if (message.type == MessageType.VIDEO) {
            params.add("orientation", String.valueOf(message.orientation));
        }

        // Exactly one recipient takes this branch. Zero recipients fall through to the bulk
        // branch, which sends an empty recipients array.
        if (message.recipients.size() == 1) {
            final Media messageRecipient = message.recipients.get(0);
            String recipientMirageId = messageRecipient.getPath();
            // A non-empty path marks a recipient that can be addressed by id rather than by phone
            // number.
            final boolean isKnownMirageRecipient = !TextUtils.isEmpty(recipientMirageId);
            if (isKnownMirageRecipient) {
                final boolean isClientContact = ServiceContactsManager.getInstance().containsContact(messageRecipient);
                // For a contact held by ServiceContactsManager, the id comes from
                // ServiceEntry.buildClientMessage(). Otherwise the recipient's label, not its
                // path, is sent as user_to_id.
                if (isClientContact) {
                    recipientMirageId = ServiceEntry.buildClientMessage();
                    params.add("user_to_id", recipientMirageId);
                } else {
                    params.add("user_to_id", messageRecipient.getLabel());
                }
            } else {
                // recipient without an id: address it by phone number, if allowed
                if (smsSendingEnabled)
                    if (messageRecipient instanceof MutableContact) {
                        List<String> phoneNumbers = ((MutableContact) messageRecipient).getPhoneNumbers();
                        int phoneNumbersCount = phoneNumbers.size();
                        // Each number gets its own index; for example, two numbers give
                        // user_to_number[0] and user_to_number[1], and an empty list adds none.
                        for (int i = 0; i < phoneNumbersCount; i++) {
                            final String phoneNumber = phoneNumbers.get(i);
                            params.add("user_to_number[" + i + "]", phoneNumber);
                        }
                    } else if (messageRecipient instanceof Contact2) {
                        // A Contact2 contributes its single number at index 0; recipients of any
                        // other type add nothing.
                        final String phoneNumber = ((Contact2) messageRecipient).getPhoneNumber();
                        params.add("user_to_number[" + 0 + "]", phoneNumber);
                    }
            }
        } else {
            // group message
            try {
                // The bulk object has to "bulk", an empty id and a recipients array, and is sent
                // as one JSON string in user_to_id.
                final JSONObject jSonObject = new JSONObject();
                jSonObject.put("to", "bulk");
                jSonObject.put("id", "");
                final JSONArray recipientsArray = new JSONArray();
                for (Media contact : message.recipients) {
                    final JSONObject recJOb = new JSONObject();
                    // Recipients with a path send only their id. Others send a name and phones
                    // only when the setting is on. When it is off, an empty object is still
                    // appended, so the array keeps one entry per recipient.
                    if (!TextUtils.isEmpty(contact.getPath())) {
                        recJOb.put("id", contact.getPath());
                    } else if (smsSendingEnabled) {
                        recJOb.put("name", contact.getTitle());
                        if (contact instanceof MutableContact) {
                            List<String> phonesArray = ((MutableContact) contact).getPhoneNumbers();
                            recJOb.put("phones", new JSONArray(phonesArray));
                        } else if (contact instanceof Contact2) {
                            final String phoneNumber = ((Contact2) contact).getPhoneNumber();
                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(phoneNumber);
                            recJOb.put("phones", jsonArray);
                        }
                    }

                    recipientsArray.put(recJOb);
                }
                jSonObject.put("recipients", recipientsArray);
                params.add("user_to_id", jSonObject.toString());
            } catch (Exception e) {
                // If building the JSON throws, the error is logged, user_to_id is left out and the
                // request still executes.
                Log.e("UploadMessageMetadata", "Failed to send bulk message: " + e.getMessage(), e);
            }
        }

        // dateTaken and text must be non-null, since trim() is called on them; whitespace-only
        // values are not sent.
        if (message.dateTaken.trim().length() > 0) {
            params.add("date_taken", message.dateTaken);
        }

        // Text is sent for every type except VOICE, including media messages that carry text.
        if (message.text.trim().length() > 0 && message.type != MessageType.VOICE) {
            params.add("text", message.text);
        }

        execute();
    }

    @Override
    protected final BaseResult parseResponse(final SafeJsonObject response) {
        return parseUploadMessageResponse(response);
    }

    private MessageParams message;

    @Override
    protected final String getUrl() {
        return ServerUrls.apiUrl + "message";
    }

    @Override
    protected final int getMethod() {
        return RequestMethod.POST;
    }

    /**
     * The payload is read before success is checked because both branches use it. A null response
     * or a parse exception gives null.
     */
    private AuthResponse parseUploadMessageResponse(final SafeJsonObject response) {
        AuthResponse async = null;
        if (response != null) {
            try {
                final SafeJsonObject payload = response.getObject("payload");
                if (response.optBoolean("success")) {
                    final boolean hasRecipient = payload.has("Recipient");
                    final boolean hasReturnedShortUrl = payload.has("short_url");
                    String url = null;
                    // A Recipient in the reply is saved and leaves url null. Without one, url is
                    // short_url when present, or else webUrl followed by /message/ and the payload
                    // id.
                    if (hasRecipient) {
                        final Contact2 recipient = EntityFactory.createUser(payload.getObject("Recipient").toJson());
                        final ContactRepository contactRepository = ContactRepository.getInstance();
                        contactRepository.saveContact(recipient);
                    } else {
                        if (hasReturnedShortUrl) {
                            url = payload.getString("short_url");
                        } else {
                            url = ServerUrls.webUrl + "/message/" + payload.getString("id");
                        }
                    }
                    // delivered is true only when short_url is present and Recipient is absent.
                    // For example, a reply with just an id gives delivered false and a URL built
                    // from webUrl.
                    final boolean delivered = hasReturnedShortUrl && !hasRecipient;
                    async = new AuthResponse(delivered, this.message, payload.optString("id"), url);

                } else {
                    // A failed reply gives an AuthResponse holding the payload's error code and
                    // userInfo text.
                    async = new AuthResponse(payload.optInt("code"), payload.optString("userInfo"));
                }
            } catch (final Exception e) {
                Log.e("UploadMessageMetadata", "Error while parsing " + getUrl() + " (Media Upload) response : " + e.getMessage(), e);
            }
        }
        return async;
    }


}
