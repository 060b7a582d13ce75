package com.obmevan.falcon.cli;

import com.beust.jcommander.IParametersValidator;
import com.beust.jcommander.ParameterException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Refuses a blank value for an option that the scan cannot run without. The values come keyed by
 * each option's longest name.
 */
public class CliParameterValidator implements IParametersValidator {

    private static final String[] REQUIRED = {"--applicationKey", "--serviceHost", "--authToken"};

    @Override
    public void validate(Map<String, Object> parameters) throws ParameterException {
        for (String name : REQUIRED) {
            if (StringUtils.isBlank((String) parameters.get(name))) {
                throw new ParameterException("The option " + name + " must not be blank");
            }
        }
    }
}
