package com.apptimize;

/**
 * Persists the state if persisting is enabled in the settings.
 */
final class PersistTask implements Runnable {
    final Environment env;
    final Persister persister;

    PersistTask(Environment env, Persister persister) {
        this.env = env;
        this.persister = persister;
    }

    @Override
    public void run() {
        if (env.getSettings().isPersistEnabled()) {
            persister.persist();
        }
    }
}
