/*
 * Contract for objects that can supply themselves in complex-object form.
 */
package com.welralin.sensorialibrary;

interface QueueableComplexObject {
    QueueableComplexObject asComplexObject();
}
