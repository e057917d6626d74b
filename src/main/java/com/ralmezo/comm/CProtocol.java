package com.ralmezo.comm;

/**
 * Base of the protocol classes that the commbox drives.
 */
public abstract class CProtocol implements Protocol {
}
