/*
 * Platform hook that shares one file and returns whether it succeeded.
 */
package com.raldalor.apps.geemeter;

import java.io.File;

public interface ShareManager {
	public boolean share(File file);
}
