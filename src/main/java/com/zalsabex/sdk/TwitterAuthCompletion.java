/*
 * Bolts continuation that hands the finished exchange task and the request captured at creation to
 * the Twitter handler's handleExchangeResult, then returns null.
 */
package com.zalsabex.sdk;

public final class TwitterAuthCompletion implements bolts.Continuation {
  public final TwitterAuthRequestHandler handler;
  public final AuthClient.AuthClientRequest request;

  public TwitterAuthCompletion(TwitterAuthRequestHandler handler, AuthClient.AuthClientRequest request) {
    this.handler = handler;
    this.request = request;
  }

  @Override
  public final Object then(bolts.Task task) {
    this.handler.handleExchangeResult(this.request, task);
    return null;
  }
}
