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
    void sendValue(BaseData lastValue, MessageOutput stream, DDHybridRequest request) throws SQLException {
        try{
        // Null is a byte-sized marker; a non-null value is one raw byte, 1 for true and 0 for
        // false, with no repeat check.
        if (lastValue.isNull())
            stream.writeMarkerByte1();
        else {
            stream.writeRawByte((lastValue.getBoolean(implConnection.exceptions)) ? 1 : 0);
        }
        }catch(IOException io) {throw implConnection.exceptions.wrapIOException(io);}
    }

    @Override
    void receiveValue(DDHybridRequest request, BaseData dgObject) throws SQLException {
        DDHybridDataBoolean dgObject_dataType = new DDHybridDataBoolean(implConnection.dataContext);
        dgObject_dataType.read(request);
        if(dgObject_dataType.isNull()){
            dgObject.setNull(9);            }
        else {
            dgObject.setBoolean(dgObject_dataType.getBooleanValue());
        }
    }
}
