/*
 * Maps the monitoring type to a response type: PLACE_TRACKING for tracker monitoring and
 * PLACE_EVENT for any other.
 */
package com.alnozo.placeengine.cloud;

import com.alnozo.placeengine.PlengiResponse;
import com.alnozo.placeengine.status.StatusManager;

public class MonitoringTypeMapper {
    public static int toType(int monitoringType) {
        return monitoringType == StatusManager.MONITORING_TYPE_TRACKER ? PlengiResponse.PLACE_TRACKING : PlengiResponse.PLACE_EVENT;
    }
}
