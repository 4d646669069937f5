/*
 * Holds only an account id, as a public UUID field.
 */
package com.zenviro.trader.message;

import java.util.UUID;

public class CommitSetting {
    public UUID accountId;
}
