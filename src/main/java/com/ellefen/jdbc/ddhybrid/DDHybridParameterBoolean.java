/*
 * Sends each boolean parameter as one raw byte, 1 for true and 0 for false, or a byte marker for
 * null, and reads returned booleans into the BaseData.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.MessageOutput;
import com.ellefen.jdbc.ddhybrid.base.BaseData;

import java.io.IOException;
import java.sql.SQLException;

class DDHybridParameterBoolean
    extends DDHybridParameter
{
    DDHybridParameterBoolean(DDHybridImplConnection implConnection) {
        super(implConnection);
    }

    @Override
    void sendValue(BaseData value, MessageOutput stream, DDHybridRequest request) throws SQLException {
        try{
        if (value.isNull())
            stream.writeMarkerByte1();
        else {
            // No repeat marker is used here, so each non-null value costs exactly one byte.
            stream.writeRawByte((value.getBoolean(implConnection.exceptions)) ? 1 : 0);
        }
        }catch(IOException io) {throw implConnection.exceptions.wrapIOException(io);}
    }

    @Override
    void receiveValue(DDHybridRequest request, BaseData value) throws SQLException {
        DDHybridDataBoolean data = new DDHybridDataBoolean(implConnection.dataContext);
        data.read(request);
        if(data.isNull()){
            value.setNull(9);            }
        else {
            value.setBoolean(data.getBooleanValue());
        }
    }
}
