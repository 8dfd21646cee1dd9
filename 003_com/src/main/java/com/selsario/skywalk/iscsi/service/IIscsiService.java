package com.selsario.skywalk.iscsi.service;

/**
 * Takes no arguments and returns nothing, so any outcome shows only through side effects or
 * exceptions.
 */
public interface IIscsiService {

    public void migrateToActiveOnlyLuns();
}
