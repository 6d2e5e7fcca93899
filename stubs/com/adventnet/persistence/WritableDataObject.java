/* Stand-in for the server framework: a DataObject that the callers fill with new rows. */
package com.adventnet.persistence;

public class WritableDataObject extends DataObject {
}
