/*
 * Adds no behaviour to Principal; construction only runs Principal's constructor.
 */
package com.quadelor.nfe2;

import com.quadelor.nfs.Principal;

public class NFe2 extends Principal {

	public NFe2() {
		super();
	}
}
