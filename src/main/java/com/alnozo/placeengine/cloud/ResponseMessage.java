package com.alnozo.placeengine.cloud;

import com.alnozo.placeengine.PlengiResponse;

/**
 * The place server's reply; status is "success" when the request was served.
 */
public class ResponseMessage {
    public String status;
    public String reason;
    public PlengiResponse.Place place;

    public static class ForceStopCondition {
    }
}
