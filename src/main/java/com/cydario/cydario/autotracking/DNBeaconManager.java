/*
 * Interface for starting and stopping monitoring of one beacon region.
 */
package com.cydario.cydario.autotracking;

import org.altbeacon.beacon.Region;

public interface DNBeaconManager {
    public void startMonitoringRegion(Region region);
    public void stopMonitoringRegion(Region region);
}
