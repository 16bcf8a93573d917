/*
 * Encodes an integer parameter into an outgoing message and decodes an OUT integer from an answer.
 * I/O failures while sending are turned into SQLExceptions by the connection's exception helper.
 */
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
    void sendValue(BaseData value, MessageOutput stream, DDHybridRequest request) throws SQLException {
        try{
        // A null is the byte-sized marker; a value is a zero byte, then the compressed int.
        if (value.isNull())
            stream.writeMarkerByte1();
        else {
            stream.writeRawByte(0);
            // Any Number is narrowed with intValue, so a Long of 5000000000 goes out as 705032704.
            // A non-Number value throws ClassCastException, which the catch does not wrap.
            stream.writeCompressedInt(((Number) value.getObject()).intValue());
        }
        }catch(IOException io) {throw implConnection.exceptions.wrapIOException(io);}
    }

    @Override
    void receiveValue(DDHybridRequest request, BaseData value) throws SQLException {
        DDHybridDataInteger data = new DDHybridDataInteger(implConnection.dataContext);
        data.read(request);
        // The type tag becomes INTEGER, whatever tag the value had before.
        value.setObject(data.getObject(), Types.INTEGER);
    }
}
