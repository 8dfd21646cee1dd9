// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.wbem.client;

import javax.wbem.CloseableIterator;

/**
 * One response of a pulled enumeration: the elements returned, the context to pull the rest with,
 * and whether the enumeration has ended.
 *
 * @param <T> the element type
 */
public class EnumerateResponse<T> {

	private final String mContext;
	private final CloseableIterator<T> mResponses;
	private final boolean mEnd;

	public EnumerateResponse(String context, CloseableIterator<T> responses, boolean end) {
		mContext = context;
		mResponses = responses;
		mEnd = end;
	}

	public String getContext() {
		return mContext;
	}

	public CloseableIterator<T> getResponses() {
		return mResponses;
	}

	public boolean isEnd() {
		return mEnd;
	}
}
