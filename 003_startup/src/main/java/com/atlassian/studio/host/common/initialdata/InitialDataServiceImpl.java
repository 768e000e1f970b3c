package com.atlassian.studio.host.common.initialdata;

import com.atlassian.studio.host.common.ThemeProperties;

/**
 * Reads the data from the instance's properties each time it is asked.
 */
public class InitialDataServiceImpl implements InitialDataService {
    @Override
    public DerivedData getDerivedData() {
        return new DerivedData(ThemeProperties.loadStudioProperties());
    }

    @Override
    public InitialData getInitialData() {
        return new InitialData(ThemeProperties.loadStudioProperties());
    }
}
