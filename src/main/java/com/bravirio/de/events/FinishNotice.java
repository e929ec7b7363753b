/*
 * Notice type whose only kind is FINISH; instances hold no fields.
 */
package com.bravirio.de.events;

public class FinishNotice {
	public enum FinishNoticeKind {

		FINISH;

	}

	public FinishNotice(FinishNoticeKind f) {
	}
}
