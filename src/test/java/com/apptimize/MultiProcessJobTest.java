package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The primary process's MessengerBroadcaster, wired into the SDK's registry at start-up, answers the other
 * processes over android.os.Messenger. State updates (what 2, 3) read every value under one hidden (empty) key
 * and look up the process list under an empty service name, so they are not driven here.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiProcessJobTest
{
	private final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
	private Messenger primary;
	private Messenger client;

	/** A message from another process with its reply address; arg1 carries the process's token id. */
	private void send(final int what, final int arg1) throws Exception
	{
		final Message message = Message.obtain(null, what, arg1, 0);
		message.replyTo = this.client;
		this.primary.send(message);
	}

	private String reply() throws InterruptedException
	{
		return this.replies.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void otherProcessesRegisterTakeTheWriteTokenAndHearTheStop() throws Exception
	{
		SdkHarness.start();
		final SessionRegistry registry = Apptimize.engine.getSessionRegistry();
		assertTrue(registry.isActive());
		final Field field = SessionRegistry.class.getDeclaredField("broadcaster");
		field.setAccessible(true);
		this.primary = ((MessageBroadcaster) field.get(registry)).getMessenger();
		final HandlerThread thread = new HandlerThread("client");
		thread.start();
		this.client = new Messenger(new Handler(thread.getLooper())
		{
			@Override
			public void handleMessage(final Message msg)
			{
				replies.add(msg.what + ":" + msg.arg1);
			}
		});

		send(1, 0);
		assertEquals("4:0", reply());
		// one process at a time holds the token; only its holder releases it
		send(4, 7);
		assertEquals("3:1", reply());
		send(4, 7);
		assertEquals("3:1", reply());
		send(4, 8);
		assertEquals("3:0", reply());
		send(5, 8);
		send(4, 8);
		assertEquals("3:0", reply());
		send(5, 7);
		send(4, 8);
		assertEquals("3:1", reply());

		// stopping tells every registered process, and a process that registers later at once
		send(6, 0);
		assertEquals("5:0", reply());
		send(1, 0);
		assertEquals("4:0", reply());
		assertEquals("5:0", reply());
		thread.quitSafely();
	}
}
