package de.brilaro.vfs.scaff.remote;

/**
 * A session with the remote service, as InteractionEndpoint.authenticate hands it out and every ServiceEndpoint
 * call takes it back. Its content is the endpoint's own.
 */
public interface RSession {
}
