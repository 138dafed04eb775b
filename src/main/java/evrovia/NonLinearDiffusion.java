package evrovia;

import ij.ImagePlus;
import ij.measure.Measurements;
import ij.process.ImageStatistics;

import imageware.Builder;
import imageware.ImageWare;

/**
 * Image size and the working image live in static fields set by run, and the private methods read
 * them.
 */
public class NonLinearDiffusion
{
    /**
     * 1/4 is the stability limit stated for this four-neighbour scheme.
     */
    private static double step = 1. / 4.;
    private static double C = 3.31488;
    private static int xsize;
    private static int ysize;
    private static ImageWare NLDImage;
    
    /**
     * Run the nonlinear diffusion for the given number of iterations.
     */
    public static ImageWare run(ImageWare inImage, double sigma, int percent, int iteration)
    {
        xsize = inImage.getWidth();  
        ysize = inImage.getHeight(); 
        NLDImage = inImage;
        // With zero iterations the input image itself is returned.
        for(int i=1; i<=iteration; i++)
        {
        	// Smooth image;
            inImage = NLDImage.duplicate(); // copie originale picture
            NLDImage.smoothGaussian(sigma);
        	// Gradient computation;
            ImageWare grad = computeGradientMagnitude(); // pixel value: colume 0
            // Edge threshold ;
            double lambda = histogram(grad, percent);
        	// Diffusivity function computation;
            computeDiffusivity(grad, lambda);
        	// Anisotropic diffusion transformation ;
            NLDImage = diffusion(inImage,grad); // update NLDImage with NLDImage i-1
        }
        return NLDImage;
    }
    
    /**
     * Compute the squared gradient magnitude of the input image. Results are stored into a colume 0 image.
     * Gradient magnitude: (px*px + py*py) / 4.
     */
    private static ImageWare computeGradientMagnitude()
    {
        // Gradient magnitude image
        ImageWare out = Builder.create(xsize, ysize, 1, ImageWare.FLOAT);
        double outValue;
        double [][] around = new double[3][3];
        for(int y=0; y<ysize; y++)
        {
            for(int x=0; x<xsize; x++)
            {
        	    NLDImage.getNeighborhoodXY(x, y, 0, around, (byte)2);
                double gy = around[2][1] - around[0][1];
                double gx = around[1][2] - around[1][0];
                // Central differences span 2 px, hence the division by 4. Example: both
                // differences 4 give (16+16)/4 = 8.
                outValue = (gx*gx + gy*gy) / 4.;
                out.putPixel(x,y,0,outValue);
            }
        }
        return out;
    }
    
    /**
     * Compute the diffusivity matrix based on the input and the edge threshold
     * Diffusivity g{ Mgrad(Image) } = 1-exp( -C ( lambda / Mgrad( Image ) )^4 )
     */
    private static void computeDiffusivity(ImageWare grad, double lambda)
    {
        double outValue;
        
       	// Edge threshold = lambda
		// Diffusion estimator = g{Mgrad(u)} = 1-exp(-C(lambda/Mgrad(u))^4)
		// Order of the diffusion = C
		// (c=3.31488 :  95% of the flux : 5-50%->z3 / 51-90%->z4 / 91-99%->z5)
		//                5.3722917 :  98% of the flux : 5-50%->z7 / 51-90%->z8 / 91-99%->z9
            
        for(int y=0; y<ysize; y++)
        {
            for(int x=0; x<xsize; x++) 
            {
                double v = grad.getPixel(x,y,0);
                if(v>0.) // to avoid division by zero
                {
                    // Small gradients give values near 1 and large ones near 0. At v = lambda the
                    // value is 1 - exp(-3.31488), about 0.964.
                    outValue = 1.0 - Math.exp( -( C* Math.pow((lambda/v),4.)) ); // diffusivity function                   
                }
                else
                {
                    outValue = 1.0; // g(0) = 1
                }
            // grad is overwritten in place and holds diffusivity from here on.
            grad.putPixel(x,y,0,outValue);
            }
        }
    }
    
    /**
     * Compute the new Nonlinear Anisotropic Diffusion
     * inputs are Original Image and the Diffusivity images
     * 
     * u(n+1) = u(n) + step * Div (g * GRADu(n) )
     * 
     * step = dt = step size (<= 1/4 for reasons of stability
     * 
     * the algorithm writes its own loop. Borders processed 
     * with a symetrical condition (1,1) and (x-1,y-1)
     */
    private static ImageWare diffusion(ImageWare input, ImageWare grad)
    {
        ImageWare NLDImage = Builder.create(xsize, ysize, 1, ImageWare.FLOAT);

        double tmpValue;
        double outValue;
        double Ixy,Dxy;
        double a,b,c,d;
        
        double [][] around1 = new double[3][3]; // original image
        double [][] around2 = new double[3][3]; // gradient image

        for(int y=0; y<ysize; y++)
        {
            for(int x=0; x<xsize; x++) 
            {
                input.getNeighborhoodXY(x, y, 0, around1, (byte)2);
                grad.getNeighborhoodXY(x, y, 0, around2, (byte)2);
                Dxy =   around2[1][1];
                Ixy =   around1[1][1];
                // Each flux to a neighbour uses the mean of the two diffusivities times the
                // intensity difference, hence the division by 2 below.
                a = (around2[2][1] + Dxy) * (around1[2][1]-Ixy);
                b = (Dxy + around2[0][1]) * (Ixy-around1[0][1]);
                c = (around2[1][2] + Dxy) * (around1[1][2]-Ixy);
                d = (Dxy + around2[1][0]) * (Ixy-around1[1][0]);
                tmpValue = (a - b + (c - d)) / 2.; // div g*grad Image
                // Each neighbour weight is at most 1, so with step 1/4 the new value stays within
                // the neighbourhood's min and max.
                outValue = Ixy + step * tmpValue;
                NLDImage.putPixel(x,y,0,outValue);
            }
        }
        return NLDImage;
    }
    
    /**
     * Compute the histogram of a float image and retrurns the corresponding threshold
     * Statistics are computed with min/max (16) on a 256 bins histogram.
     */
    private static double histogram(ImageWare grad, int givenPercentage)
    {
        ImagePlus GMImp = new ImagePlus("", grad.buildImageStack());
        ImageStatistics stats = GMImp.getStatistics(Measurements.MIN_MAX, 256);
        int [] inthist = stats.histogram;
        double [] histogram = new double[256];
        for (int i = 0; i < 256; i++) histogram[i] = inthist[i];
        double sum = 0;
        for (int i=0; i<256; i++) sum += histogram[i];
        for (int i=0; i<256; i++) histogram[i] /= sum;
        double ratio = givenPercentage/100.;
        sum = 0;
        int i = 0;
        while ((sum<ratio) && (i<histogram.length)) {sum += histogram[i];i++;};
        double min = stats.histMin;
        double bin = stats.binSize;
        // i ends one past the bin where the cumulative fraction reached the percentage, so lambda
        // is that bin's upper edge. Example: percent 0 gives histMin.
        double lambda = min + i*bin;
        return lambda;
    }
    
}
