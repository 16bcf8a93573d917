package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.HttpResponse;
import com.ellefen.portal.api.Caller;

import java.io.IOException;

public class FormHandler {

    private final BaseDriver driver;
    private final Caller caller;

    FormHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    public HttpResponse serve(String url) throws IOException {
        throw new UnsupportedOperationException();
    }
}
