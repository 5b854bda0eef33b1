// Stand-in for Corona's CoronaRuntimeTask (Corona's runtime is the host program): work run on the runtime's thread.
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
