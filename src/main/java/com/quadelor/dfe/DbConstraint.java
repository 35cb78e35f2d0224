/*
 * Single equality filter rendered as an SQL WHERE fragment from a field name and a literal value.
 */
package com.quadelor.dfe;

public class DbConstraint {
    String constraintField;
    String constraintValue;

    /**
     * Returns null instead of an object when either part is null or empty, and trims both parts
     * before storing them.
     */
    public static DbConstraint createDbConstraint(String constraintField,
	    String constraintValue) {
	if (constraintField == null || constraintField.isEmpty()) {
	    return null;
	}
	if (constraintValue == null || constraintValue.isEmpty()) {
	    return null;
	}
	DbConstraint dbConstraint = new DbConstraint();
	dbConstraint.constraintField = constraintField.trim();
	dbConstraint.constraintValue = constraintValue.trim();
	return dbConstraint;
    }

    /**
     * Static form that accepts a null constraint and returns "" for it, so callers can concatenate
     * the result without checking.
     */
    public static String getWhereClause(DbConstraint dbConstraint,
	    String prefix, boolean addLf) {
	if (dbConstraint == null) {
	    return "";
	}
	String whereClause = dbConstraint.getWhereClause();
	if (whereClause == null) {
	    return "";
	}
	whereClause = prefix + whereClause;
	if (addLf) {
	    whereClause += " \n";
	}
	return whereClause;
    }

    public String getWhereClause() {
	if (constraintField == null || constraintField.isEmpty()) {
	    return null;
	}
	if (constraintValue == null || constraintValue.isEmpty()) {
	    return null;
	}
	// Escapa as aspas simples do valor
	return constraintField + " = " + "'" + constraintValue.replace("'", "''") + "'";
    }

    public String getWhereClause(String prefix, boolean addLf) {
	String whereClause = getWhereClause();
	if (whereClause == null) {
	    return "";
	}
	// The prefix and the optional line break are added only when there is a clause; otherwise the
	// result is "".
	return prefix + whereClause + (addLf ? " \n" : "");
    }
}
