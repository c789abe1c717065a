package com.valtevik.chemistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;

/**
 * A "dummy" socket implementation that doesn't actually do anything. Any attempt
 * to read from or write to it fails with an exception telling that network access
 * is denied.
 */
public class NullSocket extends SocketImpl
{
  /** The address last given to connect or bind */
  private Object originalAddress;

  /**
   * {@inheritDoc}
   * @see java.net.SocketImpl#setOption(int, java.lang.Object)
   */
  @Override
  public void setOption(int optID, Object value) throws SocketException {
    // Nothing to do
  }

  /**
   * {@inheritDoc}
   * @see java.net.SocketImpl#getOption(int)
   */
  @Override
  public Object getOption(int optID) throws SocketException {
    // Every option reads as null, whatever setOption received.
    return null;
  }

  /**
   * {@inheritDoc}
   * @see java.net.SocketImpl#sendUrgentData(int)
   */
  @Override
  protected void sendUrgentData(int data) throws IOException {
    // Nothing to do
  }

  /**
   * {@inheritDoc}
   * @see java.net.SocketImpl#listen(int)
   */
  @Override
  protected void listen(int backlog) throws IOException {
    // Nothing to do
  }

  /**
   * {@inheritDoc}
   * @see java.net.SocketImpl#getOutputStream()
   */
  @Override
  protected OutputStream getOutputStream() throws IOException {
    // Connecting and binding always succeed. Refusal happens here, when a caller first asks for a
    // stream to do real I/O.
    throw createNoNetworkException();
  }

  /**
   * @return An exception to throw when not allowed to do networking 
   */
  private IOException createNoNetworkException() {
    // originalAddress is null unless connect or bind ran first, and the concatenation then prints
    // "null" in the message.
    return new IOException(
        "Cannot connect to " + originalAddress +
        " because access to network connections is denied by the " +
        "-no-network" + " option.");
  }

  /**
   * {@inheritDoc}
   * @see java.net.SocketImpl#getInputStream()
   */
  @Override
  protected InputStream getInputStream() throws IOException {
    // Fails like getOutputStream, so neither reading nor writing ever starts.
    throw createNoNetworkException();
  }

  /**
   * {@inheritDoc}
   * @see java.net.SocketImpl#create(boolean)
   */
  @Override
  protected void create(boolean stream) throws IOException {
    // Nothing to do
  }

  /**
   * {@inheritDoc}
   * @see java.net.SocketImpl#connect(java.net.SocketAddress, int)
   */
  @Override
  protected void connect(SocketAddress address, int timeout) throws IOException {
    // Only records the target for the error message; no connection is opened. A later connect or
    // bind overwrites it.
    this.originalAddress = address;
  }

  /**
   * {@inheritDoc}
   * @see java.net.SocketImpl#connect(java.net.InetAddress, int)
   */
  @Override
  protected void connect(InetAddress address, int port) throws IOException {
    this.originalAddress = address;
  }

  /**
   * {@inheritDoc}
   * @see java.net.SocketImpl#connect(java.lang.String, int)
   */
  @Override
  protected void connect(String address, int port) throws IOException {
    this.originalAddress = address;
  }

  /**
   * {@inheritDoc}
   * @see java.net.SocketImpl#close()
   */
  @Override
  protected void close() throws IOException {
    // Nothing to do
  }

  /**
   * {@inheritDoc}
   * @see java.net.SocketImpl#bind(java.net.InetAddress, int)
   */
  @Override
  protected void bind(InetAddress host, int port) throws IOException {
    // Binding is recorded like a connect, so the error names the local host instead.
    this.originalAddress = host;
  }

  /**
   * {@inheritDoc}
   * @see java.net.SocketImpl#available()
   */
  @Override
  protected int available() throws IOException {
    // Nothing is ever readable.
    return 0;
  }

  /**
   * {@inheritDoc}
   * @see java.net.SocketImpl#accept(java.net.SocketImpl)
   */
  @Override
  protected void accept(SocketImpl s) throws IOException {
    // Nothing to do
  }

}
