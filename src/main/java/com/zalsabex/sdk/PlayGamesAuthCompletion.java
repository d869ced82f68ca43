/*
 * Bolts continuation that hands the finished exchange task and the request captured at creation to
 * the Play Games handler's handleExchangeResult, then returns null.
 */
package com.zalsabex.sdk;

public final class PlayGamesAuthCompletion implements bolts.Continuation {
  public final PlayGamesAuthRequestHandler handler;
  public final AuthClient.AuthClientRequest request;

  public PlayGamesAuthCompletion(PlayGamesAuthRequestHandler handler, AuthClient.AuthClientRequest request) {
    this.handler = handler;
    this.request = request;
  }

  @Override
  public final Object then(bolts.Task task) {
    handler.handleExchangeResult(this.request, task);
    return null;
  }
}
