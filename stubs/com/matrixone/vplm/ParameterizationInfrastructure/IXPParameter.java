package com.matrixone.vplm.ParameterizationInfrastructure;

/** Stand-in for the platform's parameter type: a rule the handler reads and stores. */
public interface IXPParameter {
}
