package com.telteno.ms.activation;

/**
 * One step of the provisioned activation. Steps share the activation context and report to the
 * engine, which starts the next step.
 */
abstract class ActivationStep {
    protected final ActivationContext context;
    protected final ActivationEngine engine;

    public ActivationStep(final ActivationContext context, final ActivationEngine engine) {
        this.context = context;
        this.engine = engine;
    }

    public abstract void execute();

    /**
     * What the engine hears from its steps. A result of -1 lets activation go on; any other result
     * ends it.
     */
    interface IStepObserver {
        void startStep(int step);

        void onStepResult(int nextStep);

        void onActivationFinished();
    }
}
