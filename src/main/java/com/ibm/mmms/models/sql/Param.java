/*
 * Binds one typed SQL value into a PreparedStatement at an index.
 */
package com.ibm.mmms.models.sql;

import java.sql.PreparedStatement;

public interface Param {

 void prepare(PreparedStatement ps, int index); 

}
