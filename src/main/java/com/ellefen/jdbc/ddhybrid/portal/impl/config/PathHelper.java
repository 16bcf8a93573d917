package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;
import com.ellefen.portal.api.Caller;

public class PathHelper {

    public static String initialPath(BaseDriver driver, Caller caller, String url) {
        throw new UnsupportedOperationException();
    }
}
