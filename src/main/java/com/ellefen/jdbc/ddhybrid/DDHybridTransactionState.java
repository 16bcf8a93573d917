package com.ellefen.jdbc.ddhybrid;

/**
 * Where a connection stands with transactions: auto commit; manual commit set, or to be set again
 * on the service after a new login; a transaction open on the service; or one lost to a cancel or
 * failover.
 */
enum DDHybridTransactionState
{
  AUTO, MANUAL, MANUAL_PENDING, IN_TRANSACTION, CANCELED
}
