/*
 * Event sent over EventBus; its type selects the new-top or data-changed handling.
 */
package org.jalvaren.flex2;

class MessageEvent {
    final public int type;
    final static int EVENT_NEW_TOP=0;
    final static int EVENT_DATA_CHANGED=1;
    MessageEvent(int ty){
        type=ty;
    }
}
