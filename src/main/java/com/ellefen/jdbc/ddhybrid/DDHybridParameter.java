/*
 * Base for per-type parameter codecs: sendValue writes a BaseData value into an outgoing message,
 * and receiveValue reads a value back from a request into a BaseData.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.MessageOutput;
import com.ellefen.cloud.message.VersionInfoWithResultCount;
import com.ellefen.jdbc.ddhybrid.base.BaseData;

import java.sql.SQLException;

abstract class DDHybridParameter
    extends VersionInfoWithResultCount
{
    final DDHybridImplConnection implConnection;
    boolean lastWasNull;

    DDHybridParameter(DDHybridImplConnection implConnection) {
        this.implConnection = implConnection;
        // Starting as true makes a subclass that compares against its previous value treat the
        // first non-null value as new.
        this.lastWasNull = true;
    }

    abstract void sendValue(BaseData value, MessageOutput stream, DDHybridRequest request) throws SQLException;
    abstract void receiveValue(DDHybridRequest request, BaseData value) throws SQLException;
}
