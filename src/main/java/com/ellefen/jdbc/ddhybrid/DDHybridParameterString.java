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
    void sendValue(BaseData lastValue, MessageOutput stream, DDHybridRequest request) throws SQLException {
        try{
        // A null string goes out as length -1.
        stream.writeString(lastValue.isNull() ? null : lastValue.getObject().toString());
        }catch(IOException io) {throw implConnection.exceptions.wrapIOException(io);}
    }

    @Override
    void receiveValue(DDHybridRequest request, BaseData dgObject) throws SQLException {
        DDHybridDataString dgObject_dataType = new DDHybridDataString(implConnection.dataContext, 0, implConnection.dataFactory);
        dgObject_dataType.read(request);
        dgObject.setObject(dgObject_dataType.getObject(), Types.VARCHAR);
    }
}
