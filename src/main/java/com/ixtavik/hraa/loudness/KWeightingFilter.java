package com.ixtavik.hraa.loudness;

/**
 * Each of the 64 rows of the three arrays is a separate filter. Histories start at zero, so a
 * row's first outputs behave as if silence came before.
 */
public class KWeightingFilter {
     
    /// Parameters for each filter : b0, b1, b2 // a1, a2:
    double [][] coefficients = new double [64][8];
    
    /// History of inputs for each filter
    double [][] inputHistory = new double [64][8];

    /// History of outputs for each filter
    double [][] outputHistory = new double [64][8];
    
    public KWeightingFilter(float sampleRate) {
        computeCoefficients(sampleRate);
    }

    private void computeCoefficients(float sampleRate) {
        double Q, frequency, dBgain, A, w0, alpha, a0, a1, a2, b0, b1, b2;
        
        int filterNumber;
        
        // Filter Q-value:
        Q  = 1.0/Math.sqrt(2);
        // Each stage is written into two adjacent rows with identical coefficients but separate
        // histories, so two signals can pass through the same stage without sharing state.
        filterNumber = 1;
        
        // STAGE 1: First do the Stage I (prefilter)   
        frequency = 1500;
        dBgain = 4d;
        // A is the square root of the linear shelf gain: 10^(4/40) ≈ 1.259, so the high band is
        // lifted by A² ≈ 1.585, which is 4 dB.
        A  = Math.pow(10.0, dBgain / 40.0 );
        // Normalized frequency in radians per sample; at 48000 Hz, 2π·1500/48000 ≈ 0.196.
        w0 = 2.0 * Math.PI * frequency / sampleRate;

        alpha = Math.sin(w0) / (2.0 * Q); 
        // All five kept terms are later divided by a0, so the difference equation in filterSamples
        // needs no a0 term.
        b0 =  A * ( (A+1.0) + ((A-1.0)*Math.cos(w0)) + 2.0*Math.sqrt(A)*alpha );
        b1 = -2.0 * A * ( (A-1.0) + (A+1.0)*Math.cos(w0) );
        b2 =  A * ( (A+1.0) + ((A-1.0)*Math.cos(w0)) - 2.0*Math.sqrt(A)*alpha );
        a0 =        (A+1.0)  - (A-1.0)*Math.cos(w0) + 2.0*Math.sqrt(A)*alpha;
        a1 =    2.0*( (A-1.0)  - (A+1.0)*Math.cos(w0) );
        a2 =        (A+1.0)  - (A-1.0)*Math.cos(w0) - 2.0*Math.sqrt(A)*alpha;

        coefficients[filterNumber+1][1] = coefficients[filterNumber][1] = b0/a0 ; // b0
        coefficients[filterNumber+1][2] = coefficients[filterNumber][2] = b1/a0 ; // b1
        coefficients[filterNumber+1][3] = coefficients[filterNumber][3] = b2/a0 ; // b2
        coefficients[filterNumber+1][4] = coefficients[filterNumber][4] = a1/a0 ; // a1
        coefficients[filterNumber+1][5] = coefficients[filterNumber][5] = a2/a0 ; // a2									  
        
        // Stage II: RLB 'weighting' Filter
        // -------------------------------------
        // Q for the RLB
        Q = 0.6;
        
        filterNumber = 3;
        
        frequency = 50;
        // At 48000 Hz, w0 ≈ 0.00654, so cos(w0) is near 1 and the normalized b0, b1, b2 come out
        // near 1, −2, 1. Because b0+b1+b2 is exactly 0, DC is fully blocked.
        w0 = 2.0 * Math.PI * frequency / sampleRate;
        alpha = Math.sin(w0) / (2.0 * Q);

            // Direct Form 1:
        b0 =   (1.0 + Math.cos(w0)) / 2;
        b1 = -(1.0 + Math.cos(w0));
        b2 =   (1.0 + Math.cos(w0)) / 2;
        a0 =   1.0 + alpha;
        a1 =  -2.0 * Math.cos(w0);
        a2 =   1.0 - alpha;
      
        coefficients[filterNumber+1][1] = coefficients[filterNumber][1] = b0 / a0; // b0
        coefficients[filterNumber+1][2] = coefficients[filterNumber][2] = b1 / a0; // b1
        coefficients[filterNumber+1][3] = coefficients[filterNumber][3] = b2 / a0; // b2
        coefficients[filterNumber+1][4] = coefficients[filterNumber][4] = a1 / a0; // a1
        coefficients[filterNumber+1][5] = coefficients[filterNumber][5] = a2 / a0; // a2
    }

    /**
     * Filters the first numberSamples entries of samples into output; both arrays must hold at
     * least that many. A row never filled by computeCoefficients has zero coefficients and yields
     * zeros. Two streams sent through one row would mix their histories.
     */
    public void filterSamples(int fNumber, double[] samples, double[] output, int numberSamples) {
      
      for(int i=0; i<numberSamples; i++) {
    	// Shift the last 2 inputs i.e. x(.-1) and x(.-2)
        inputHistory[fNumber][0] = inputHistory[fNumber][1];
        // Slot 2 holds the newest value and slot 0 the oldest, so after the shift slots 1 and 0
        // hold x[n−1] and x[n−2].
        inputHistory[fNumber][1] = inputHistory[fNumber][2];
        // Get the new sample 
        inputHistory[fNumber][2] = samples[i];
              
        // Shift the last 2 outputs:
        outputHistory[fNumber][0] = outputHistory[fNumber][1];
        outputHistory[fNumber][1] = outputHistory[fNumber][2];
        // y[n] = b0·x[n] + b1·x[n−1] + b2·x[n−2] − a1·y[n−1] − a2·y[n−2], stored in slot 2 for the
        // next sample.
        outputHistory[fNumber][2] = ( coefficients[fNumber][1] * inputHistory[fNumber][2]) 
                           + ( coefficients[fNumber][2] * inputHistory[fNumber][1] )
                           + ( coefficients[fNumber][3] * inputHistory[fNumber][0] )
                           - ( coefficients[fNumber][4] * outputHistory[fNumber][1])
                           -   coefficients[fNumber][5] * outputHistory[fNumber][0];  
              
        output[i] = outputHistory[fNumber][2];
      }
    }
    
}
