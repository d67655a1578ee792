/*
 * decrypt ignores its argument, null included, and throws UnsupportedOperationException on every
 * call, so callers always reach their exception path.
 */
package com.zentetor.android.tools;

/**
 * Stands in for the decoder of LoadData's hidden text. It decodes nothing: decrypt always throws,
 * and LoadData then returns the text as read.
 */
public class jdes {

	public String decrypt(String str) throws Exception {
		throw new UnsupportedOperationException("jdes: no decoder in this build");
	}
}
