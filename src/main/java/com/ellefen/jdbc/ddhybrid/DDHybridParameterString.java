/*
 * Sends a parameter as text and reads an OUT value back as a string tagged VARCHAR. I/O errors
 * while sending become SQLExceptions.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.MessageOutput;
import com.ellefen.jdbc.ddhybrid.base.BaseData;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Types;

class DDHybridParameterString
    extends DDHybridParameter
{
    DDHybridParameterString(DDHybridImplConnection implConnection) {
        super(implConnection);
    }

    @Override
    void sendValue(BaseData value, MessageOutput stream, DDHybridRequest request) throws SQLException {
        try{
        // A null string goes out as length -1.
        stream.writeString(value.isNull() ? null : value.getObject().toString());
        }catch(IOException io) {throw implConnection.exceptions.wrapIOException(io);}
    }

    @Override
    void receiveValue(DDHybridRequest request, BaseData value) throws SQLException {
        // A fresh data object is made on each call, so nothing read for one parameter is left over
        // for the next.
        DDHybridDataString data = new DDHybridDataString(implConnection.dataContext, 0, implConnection.codec);
        data.read(request);
        value.setObject(data.getObject(), Types.VARCHAR);
    }
}
