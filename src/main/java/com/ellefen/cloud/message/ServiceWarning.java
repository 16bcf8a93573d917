/*
 * Warning message that carries an error code, an origin code, row and column positions, an SQL
 * state and a text, with the type id chosen by the caller. The static writers build the same
 * layout straight from a java.sql.SQLWarning with type byte 6, so no instance is needed.
 * readFields fills an instance for display through fillRow and logFields, which both turn the
 * origin code into a name via originName.
 */
package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.Logger2;

import java.io.IOException;
import java.sql.SQLWarning;

public class ServiceWarning extends Message {
    /**
     * Origin codes written as packed ints. originName maps each one to a label, and any other
     * value, including 0, to "UNKNOWN".
     */
    public static final int ORIGIN_UNKNOWN = 0;
    public static final int ORIGIN_SERVICE = 1;
    public static final int ORIGIN_DRIVER = 2;
    public static final int ORIGIN_DB_SERVER = 3;
    public static final int ORIGIN_INTERNAL = 4;
    public static final int ORIGIN_ONPREMISE_SERVER = 5;
    public static final int ORIGIN_CLOUD_ACCESSOR = 6;
    public static final int ORIGIN_CLOUD_CONNECTOR = 7;
    
    private int errorCode;
    private int origin;
    private int row;
    private int col;
    private String sqlState;
    private String message;
                
    public ServiceWarning(int typeId)
    {
        super(typeId);
    }
    
    /**
     * Uses the same field order as writeFields, but the type byte is fixed at 6 and the origin is
     * always ORIGIN_UNKNOWN, whatever the warning.
     */
    public static void writeWarningDetails(SQLWarning warning, int rowNum, int colNum, MessageOutput oc) throws IOException
    {
        oc.writeRawByte(6);
        oc.writeCompressedInt(warning.getErrorCode());
        oc.writeCompressedInt(ORIGIN_UNKNOWN); //origin (0: unknown, 1: service, 2: driver)
        oc.writeCompressedInt(rowNum);
        oc.writeCompressedInt(colNum);
        oc.writeString(warning.getSQLState());
        oc.writeString(warning.getMessage());
    }
        
    /**
     * Row and column are sent as 0, which logFields omits when displaying the warning.
     */
    public static void writeWarning(SQLWarning warning, MessageOutput oc) throws IOException
    {
        writeWarningDetails(warning, 0, 0, oc);
    }
    
    public void writeFields(MessageOutput oc) throws IOException
    {
        oc.writeRawByte(typeId);
        oc.writeCompressedInt(errorCode);
        oc.writeCompressedInt(origin);
        oc.writeCompressedInt(row);
        oc.writeCompressedInt(col);
        oc.writeString(sqlState);
        oc.writeString(message);
    }
    
    public void readFields(MessageInput ic) throws IOException
    {
        errorCode = ic.readPackedInt();
        origin = ic.readPackedInt();
        row = ic.readPackedInt();
        col = ic.readPackedInt();
        sqlState = ic.readString();
        message = ic.readString();
    }
    
    public int getErrorCode()
    {
        return errorCode;
    }
    
    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }
    
    public int getOrigin()
    {
        return origin;
    }
    
    public void setOrigin(int origin)
    {
        this.origin = origin;
    }
    
    public String getSqlState()
    {
        return sqlState;
    }
    
    public void setSqlState(String sqlState)
    {
        this.sqlState = sqlState;
    }
    
    public int getRow()
    {
        return row;
    }
    
    public void setRow(int row)
    {
        this.row = row;
    }
    
    public int getCol()
    {
        return col;
    }
    
    public void setCol(int col)
    {
        this.col = col;
    }
    
    public String getMessage()
    {
        return message;
    }
    
    public void setMessage(String message)
    {
        this.message = message;
    }

    public static String originName(int origin) {
        switch(origin) {
            case ORIGIN_SERVICE:
                return "SERVICE";
            case ORIGIN_DRIVER:
                return "DRIVER";
            case ORIGIN_DB_SERVER:
                return "DB SERVER";
            case ORIGIN_INTERNAL:
                return "INTERNAL";
            case ORIGIN_ONPREMISE_SERVER:
                return "ONPREMISE SERVER";
            case ORIGIN_CLOUD_ACCESSOR:
                return "CLOUD ACCESSOR";
            case ORIGIN_CLOUD_CONNECTOR:
                return "CLOUD CONNECTOR";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Shared boxed zero that fillRow stores for a zero row or column.
     */
    final static Integer ZERO = 0;
    
    /**
     * Expects an array of at least six slots and fills them as error code, SQL state, origin name,
     * row, column and message. The row field is accessed through this.row because the parameter
     * hides it.
     */
    public void fillRow(Object[] row) {
        row[0] = errorCode;
        row[1] = sqlState;
        row[2] = originName(origin);
        row[3] = this.row == 0 ? ZERO : this.row;
        row[4] = col == 0 ? ZERO : col;
        row[5] = message;
    }

    public void logFields(Logger2 logger)
    {
        super.logFields(logger);
        logger.logInt("errorCode", errorCode);
        logger.logString("sqlState", sqlState);
        logger.logString("origin", originName(origin));
        // Zero row and column values are left out of the log.
        if(row != 0)
          logger.logInt("row", row);
        if(col != 0)
          logger.logInt("col", col);
        logger.logString("message", message);
    }
}
