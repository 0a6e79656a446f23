/*
 * Defines an agent that talks over a ZeroMQ pipe socket, with SimpleAgent as the implementation
 * returned by Creator.create. SimpleAgent becomes locked once it is closed, once a recv hits a
 * ZMQException, or once it receives a single-frame message equal to the signal string. After that,
 * every send returns false, every recv returns null, and sign reports false.
 */
package org.zeromq;

import java.io.IOException;
import java.nio.channels.Selector;
import java.util.Arrays;

public interface ZAgent {

  @Deprecated
  public interface SelectorCreator {

    public Selector create() throws IOException;

    public void destroy(Selector selector) throws IOException;
  }

  static final class SimpleAgent implements ZAgent {

    private final ZMQ.Socket pipe;

    private boolean locked;
    private final byte[] lock;

    public SimpleAgent(final ZMQ.Socket pipe, final String signal) {
      this.pipe = pipe;
      // A null signal leaves lock null, so no incoming message can close the agent.
      this.lock = (signal != null) ? signal.getBytes(ZMQ.CHARSET) : null;
    }

    @Override
    public boolean sign() {
      return !locked;
    }

    @Override
    public void close() {
      locked = true;
      pipe.close();
    }

    @Override
    public ZMsg recv() {
      return recv(true);
    }

    @Override
    public ZMsg recv(int timeout) {
      // The pipe's receive timeout is swapped in only for this call and then put back, so later
      // recv calls keep their earlier timeout.
      final int prevTimeout = pipe.getReceiveTimeOut();
      pipe.setReceiveTimeOut(timeout);
      ZMsg msg = recv(true);
      pipe.setReceiveTimeOut(prevTimeout);
      return msg;
    }

    @Override
    public ZMsg recv(boolean wait) {
      if (locked) {
        return null;
      }
      try {
        ZMsg msg = ZMsg.recvMsg(pipe, wait);
        if (msg == null) {
          return null;
        }
        // Only single-frame messages are compared with the signal; a matching one closes the pipe
        // and is swallowed as null.
        if (msg.size() == 1) {
          final byte[] data = msg.peek().getData();
          if (lock != null && Arrays.equals(lock, data)) {
            locked = true;
            pipe.close();
            msg = null;
          }
        }
        return msg;
      } catch (ZMQException e) {
        // The error is not rethrown; the agent locks and returns null, but the pipe is left open.
        locked = true;
      }
      return null;
    }

    @Override
    public boolean send(ZMsg msg) {
      if (locked) {
        return false;
      }
      return msg.send(pipe);
    }

    @Override
    public boolean send(String msg) {
      if (locked) {
        return false;
      }
      return pipe.send(msg);
    }

    @Override
    public boolean send(String msg, boolean more) {
      if (locked) {
        return false;
      }
      return pipe.send(msg, more ? ZMQ.SNDMORE : 0);
    }

    @Override
    public boolean send(ZMsg msg, boolean more) {
      if (locked) {
        return false;
      }
      return msg.send(pipe, more);
    }

    @Override
    public ZMQ.Socket pipe() {
      return pipe;
    }
  }

  public boolean sign();

  public void close();

  public ZMsg recv();

  public ZMsg recv(int timeout);

  public ZMsg recv(boolean wait);

  public boolean send(ZMsg msg);

  public boolean send(ZMsg msg, boolean more);

  public boolean send(String msg);

  public boolean send(String msg, boolean more);

  public ZMQ.Socket pipe();

  static class Creator {

    private Creator() {
    }

    public static ZAgent create(final ZMQ.Socket pipe, final String signal) {
      return new SimpleAgent(pipe, signal);
    }
  }

}
