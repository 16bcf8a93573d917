package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;
import com.ellefen.portal.api.Caller;

public class PathHelper {

    /** The path that opens the driver page: url when given, else the driver's root name. */
    public static String initialPath(BaseDriver driver, Caller caller, String url) {
        return url != null ? url : "/" + driver.getDriverRootName();
    }
}
