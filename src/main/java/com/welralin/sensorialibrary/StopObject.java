/*
 * A queue item that returns itself as its complex object form.
 */
package com.welralin.sensorialibrary;

class StopObject implements QueueableComplexObject {
    @Override
    public QueueableComplexObject asComplexObject() {
        return this;
    }
}
