package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel;

import com.aspose.cells.Range;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.DynamicZone;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Guy responsible to manage all dynamic zones inside the Excel file.
 *
 */
public class DynamicZonesManager {

    /**
     * My logger.
     */
    private static final Logger LOGGER = Logger.getLogger(DynamicZonesManager.class);

    /**
     * They're all dynamic zones that can have issues markers or together inside it.
     */
    private List<DynamicZone> zones;

    public DynamicZonesManager() {
        super();
        zones = new ArrayList<DynamicZone>();
    }

    /**
     * Tells whether a zone exists for the given range; it currently always answers {@code false}.
     *
     * @param range describes the the zone with its initial and end row and column.
     * @return always {@code false}
     */
    public boolean exists(Range range) {
        return false;
    }

    /**
     * Add a new zone to through this service.
     *
     * @param newZone the new zone.
     */
    public void add(DynamicZone newZone) {
        LOGGER.debug("Adding zone:" + newZone);
        // An incomplete zone with the same starting column is removed first, so repeated adds for
        // that column keep the latest zone.
        DynamicZone zoneToupdate = this.get(newZone.getXi(), newZone.getYi());
        if (zoneToupdate != null) {
            // replaces the incomplete zone starting at the same column to avoid duplication
            zones.remove(zoneToupdate);
        }
        zones.add(newZone);
        LOGGER.debug("Zone added.");
    }

    /**
     * It just say whether the x,y position is inside a completed dynamic zone.
     *
     * @param x the x position.
     * @param y the y position
     * @return whether the x,y position is inside a completed dynamic zone.
     */
    public boolean inside(int x, int y) {
        LOGGER.debug("Inside: x:" + x + ", y:" + y);
        for (DynamicZone currZone : this.zones) {
            // Bounds are inclusive on all sides. A zone spanning x 2..4 and y 1..3 contains (4,3).
            boolean getInitialValues = x >= currZone.getXi() && y >= currZone.getYi();
            boolean getFinalValues = x <= currZone.getXf() && y <= currZone.getYf();
            // Only completed zones count, and incomplete ones are ignored here.
            if (currZone.isComplete() && getInitialValues && getFinalValues) {
                return true;
            }
        }
        return false;
    }

    /***
     * This method returns the zone is in progress and isn't marked as completed. In case, this
     * method returns null.
     *
     * @param x Zone initial x position.
     * @param y Zone initial y position.
     * @param xf Zone final x position.
     * @param yf Zone final y position.
     * @return a dynamic zone to the value informated by parameters
     */
    public DynamicZone get(int x, int y, int xf, int yf) {
        LOGGER.debug("Getting zone:  x:" + x + " ,y:" + y + " ,xf:" + xf + " ,yf:" + yf);
        for (DynamicZone currZone : this.zones) {
            // Matches an incomplete zone on starting column and width only; y and yf are not
            // compared. The first match in insertion order wins.
            if (!currZone.isComplete() && currZone.getXi() == x && currZone.getXf() - currZone.getXi() == xf - x) {
                return currZone;
            }
        }
        return null;
    }

    /***
     * This method returns in progress zone and isn't marked as completed. In case, this method returns
     * null.
     *
     * @param x Zone initial x position.
     * @param y Zone initial y position.
     * @return a dynamic zone to the value informated by x,y parameters
     */
    public DynamicZone get(int x, int y) {
        LOGGER.debug("Getting zone:  x:" + x + " ,y:" + y);
        for (DynamicZone currZone : this.zones) {
            // Only the starting column is compared, so y has no effect on the result.
            if (!currZone.isComplete() && currZone.getXi() == x) {
                return currZone;
            }
        }
        return null;
    }

    /**
     * Lets you see all zone configuration.
     *
     * @return all zone configuration.
     */
    public List<DynamicZone> getZones() {
        // The live list is returned, so changes to it alter this manager's zones.
        return zones;
    }
}
