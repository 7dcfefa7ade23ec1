/*
 * Asks the server to leave one group and reports the outcome as a StatusResponse. The constructor
 * stores the group id, adds it as the "ID" parameter and calls execute() straight away, so
 * building the object is what sends the request. getUrl() and getMethod() describe a POST to
 * "group/<id>/leave". When the reply arrives, parseResponse hands it to parseLeaveResponse, which
 * turns the JSON into a status and, on success, marks the locally stored group as left.
 */
package com.dravano.api.request;

import android.util.Log;

import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.response.StatusResponse;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Group;

public final class PostLeaveGroupRequest extends BaseRequest {

    private String groupId;

    @Override
    protected final BaseResult parseResponse( final SafeJsonObject jsonObject ) {
        return parseLeaveResponse(jsonObject);
    }

    public PostLeaveGroupRequest( final ResultListener<StatusResponse> resultListener,
                                  String groupId ) {
        super(resultListener);

        // groupId has to be assigned before execute() runs, because both getUrl() and
        // parseLeaveResponse read it.
        this.groupId = groupId;

        this.params.put("ID", groupId);

        execute();
    }

    @Override
    public final String getUrl() {
        return ServerUrls.apiUrl + "group/" + groupId + "/leave";
    }

    @Override
    protected final int getMethod() {
        return RequestMethod.POST;
    }

    /**
     * There are four outcomes. A null JSON object gives StatusResponse("error"). success true
     * gives a successful status. success false gives a failure carrying the payload "code". Any
     * exception while reading the JSON is logged and leaves response null, so the caller receives
     * null.
     */
    private StatusResponse parseLeaveResponse( final SafeJsonObject jsonObject ) {

        StatusResponse response = null;

        if ( jsonObject != null ) {
            try {

                if ( jsonObject.getBoolean( "success" ) ) {

                    response = new StatusResponse( true );

                    // The local Group is changed only after the server confirms success. A group
                    // that is not found locally is skipped without error.
                    Group group = ContactRepository.getInstance().findGroupByMirageId( groupId );
                    if (group != null) {
                        group.setLeft(true);
                    }
                }
                else {
                    int errorCode = jsonObject.getObject( "payload" ).optInt(
                            "code" );
                    response = new StatusResponse( false, "error", errorCode );
                }

            } catch ( Exception e ) {
                Log.e( "PostLeaveGroupRequest", "Error while parsing " + getUrl()
                        + " (Leave Group) response : " + e.getMessage(), e );
            }
        }
        else {
            response = new StatusResponse( "error" );
        }

        return response;

    }
}
