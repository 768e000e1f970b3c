package com.atlassian.studio.host.common.initialdata;

/**
 * The data an instance is set up with.
 */
public interface InitialDataService {
    DerivedData getDerivedData();

    InitialData getInitialData();
}
