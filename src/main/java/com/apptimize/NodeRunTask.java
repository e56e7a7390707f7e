/*
 * Wraps a node so it can be run as a Runnable; running the task calls the node's execute method.
 */
package com.apptimize;

class NodeRunTask implements Runnable {
    final NodeScheduler nodeScheduler;
    final Node node;

    NodeRunTask(final NodeScheduler nodeScheduler, final Node node) {
        this.nodeScheduler = nodeScheduler;
        this.node = node;
    }

    @Override
    public void run() {
        node.execute();
    }
}
