/*
 * Message with type id 56 that carries a transaction mode integer. The shared AUTO_COMMIT and
 * MANUAL_COMMIT instances hold modes 0 and 1 for sending, while the public constructor gives an
 * empty instance for readFields to fill with the packed value.
 */
package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.Logger2;

import java.io.IOException;

public class TransactionModeMessage extends Message
{
  public static TransactionModeMessage AUTO_COMMIT = new TransactionModeMessage(0);
  public static TransactionModeMessage MANUAL_COMMIT = new TransactionModeMessage(1);

  private int txMode;

  public TransactionModeMessage()
  {
    super(56);
  }

  private TransactionModeMessage(int txMode)
  {
    super(56);
    this.txMode = txMode;
  }

  public void writeFields(MessageOutput oc) throws IOException
  {
    oc.writeRawByte(typeId);
    oc.writeCompressedInt(txMode);
  }

  public void readFields(MessageInput ic) throws IOException
  {
    txMode = ic.readPackedInt();
  }

  public int getTxMode()
  {
    return txMode;
  }

  public void setTxMode(int txMode)
  {
    this.txMode = txMode;
  }

  public void logFields(Logger2 logger)
  {
    super.logFields(logger);
    logger.logInt("txMode", txMode);
  }
}
