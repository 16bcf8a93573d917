package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.MessageOutput;
import com.ellefen.jdbc.ddhybrid.base.BaseData;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Types;

class DDHybridParameterInteger
    extends DDHybridParameter
{
    DDHybridParameterInteger(DDHybridImplConnection implConnection) {
        super(implConnection);
    }

    @Override
    void sendValue(BaseData lastValue, MessageOutput stream, DDHybridRequest request) throws SQLException {
        try{
        // A null is the byte-sized marker; a value is a zero byte, then the compressed int.
        if (lastValue.isNull())
            stream.writeMarkerByte1();
        else {
            stream.writeRawByte(0);
            stream.writeCompressedInt(((Number) lastValue.getObject()).intValue());
        }
        }catch(IOException io) {throw implConnection.exceptions.wrapIOException(io);}
    }

    @Override
    void receiveValue(DDHybridRequest request, BaseData dgObject) throws SQLException {
        DDHybridDataInteger dgObject_dataType = new DDHybridDataInteger(implConnection.dataContext);
        dgObject_dataType.read(request);
        dgObject.setObject(dgObject_dataType.getObject(), Types.INTEGER);
    }
}
