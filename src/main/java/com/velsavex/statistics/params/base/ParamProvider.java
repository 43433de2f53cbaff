/*
 * The contract for each part that adds its own keys to one shared report map.
 */
package com.velsavex.statistics.params.base;

import java.util.Map;

/**
 * 向上报参数中加入一组参数
 */
public interface ParamProvider {
	void apply(Map<String, Object> params);
}
