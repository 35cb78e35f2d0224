/*
 * Checks that DbConstraint turns a field and a value into a quoted SQL condition, and that an
 * empty value or a null constraint gives no condition.
 */
package com.quadelor.dfe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class DbConstraintTest {

    @Test
    void constraintIsQuotedAndAbsentWhenEitherPartIsEmpty() {
        DbConstraint c = DbConstraint.createDbConstraint(" EMPRESA ", "O'Brien");
        assertEquals(" AND EMPRESA = 'O''Brien' \n", DbConstraint.getWhereClause(c, " AND ", true));
        assertNull(DbConstraint.createDbConstraint("EMPRESA", ""));
        assertEquals("", DbConstraint.getWhereClause(null, " AND ", false));
    }
}
