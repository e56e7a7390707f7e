package com.apptimize;

/**
 * Calls onIdle on the state machine if it is still idle.
 */
class IdleCheckTask implements Runnable {
    final StateMachine stateMachine;

    IdleCheckTask(StateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void run() {
        synchronized (stateMachine) {
            if (stateMachine.state == ConnectionState.IDLE) {
                stateMachine.onIdle();
            }
        }
    }
}
