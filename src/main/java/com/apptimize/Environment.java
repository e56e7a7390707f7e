package com.apptimize;

/**
 * The SDK's services, made once at start-up and handed to the parts that need them:
 * the error reporter, the task factory, the SDK thread's registry (bus, event sink and
 * thread checks) and the runtime switches.
 */
public class Environment
{
	static final boolean controlFlag = false;

	private final EventRecorder reporter;
	private final TaskFactory taskFactory;
	private final SessionRegistry registry;
	private final RuntimeSettings settings;

	public Environment(final EventRecorder reporter, final TaskFactory taskFactory,
			final SessionRegistry registry, final RuntimeSettings settings)
	{
		this.reporter = reporter;
		this.taskFactory = taskFactory;
		this.registry = registry;
		this.settings = settings;
	}

	public EventRecorder getErrorReporter()
	{
		return this.reporter;
	}

	public TaskFactory getTaskFactory()
	{
		return this.taskFactory;
	}

	public SessionRegistry getSessionRegistry()
	{
		return this.registry;
	}

	public RuntimeSettings getSettings()
	{
		return this.settings;
	}
}
