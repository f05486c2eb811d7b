/*
 * Reads evolutionary-run logs from a SQLite database and shows them as JFreeChart line charts in
 * desktop windows. getRunIDs, getRunData and groupSensorRuns each return data loaded from the
 * database. getRunData and groupSensorRuns return maps from a run or experiment name to a
 * generation-to-value map, and groupSensorRuns does the averaging across runs in SQL.
 * getRunDataForIDs turns such a map into one XYSeries per ID and empties the inner maps as it
 * goes. main picks the database and display mode from two local enum values, loads one map per
 * metric and lays the chart frames out in a grid. Every database method opens its own connection
 * and ends the process on any exception.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartFrame;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.XYSplineRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Holds no fields, so each method depends only on its arguments and the database, and one instance
 * serves every call in main.
 */
public class SimulationResults_CarSensors
{
	//load simulation data
	public HashMap<String, HashMap<Integer,Double>> getRunData(String databaseFile, DataType datatype)
	{
		HashMap<String, HashMap<Integer,Double>> RunData = new HashMap<String, HashMap<Integer,Double>>();
		
		Connection c = null;
	    Statement stmt = null;
	    try 
	    {
	    	// Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite URL
	    	// passed in as databaseFile.
	    	Class.forName("org.sqlite.JDBC");
	    	c = DriverManager.getConnection(databaseFile);

		    stmt = c.createStatement();
		    ResultSet rs = stmt.executeQuery( "SELECT * FROM FITNESS_LOGGING;" );
		    
		    while ( rs.next() )
		    {  
		    	String runID = rs.getString("RUN_ID");
		    	int generation = rs.getInt("GENERATION");
		    	double averageFitness = rs.getDouble("AVERAGE_FITNESS");
		    	double champFitness = rs.getDouble("CHAMP_FITNESS");
		    	double globalChampFitness = rs.getDouble("GLOBAL_CHAMP_FITNESS");
		    	String newchampStr = rs.getString("NEW_CHAMP_FOUND");

		    	double datavalue = 0;
		    	switch(datatype)
		    	{
		    		case average:
		    			datavalue = averageFitness;
		    			break;
		    		case champ:
		    			datavalue = champFitness;
		    			break;
		    		case globalchamp:
		    			datavalue = globalChampFitness;
		    			break;
		    		case newchamp:
		    			// Stores 1 when the text is True in any letter case and 0 for any other
		    			// text, so the series plots as a 0 or 1 flag per generation.
		    			datavalue = newchampStr.equalsIgnoreCase("True") ? 1 : 0;
		    			break;

		    		case champcomplexity:
		    			datavalue = rs.getDouble("CHAMP_COMPLEXITY");
		    			break;
		    		case averagecomplexity:
		    			datavalue = rs.getDouble("AVERAGE_COMPLEXITY");
		    			break;
		    		case maxcomplexity:
		    			datavalue = rs.getDouble("MAX_COMPLEXITY");
		    			break;
		    	}
		    	
		    	// The inner map is changed in place, so one run's generation map keeps gaining
		    	// entries as its rows arrive in any order.
		    	if(RunData.containsKey(runID))
		    	{
		    		HashMap<Integer,Double> generationalFitness = RunData.get(runID);
		    		generationalFitness.put(generation, datavalue);
		    		RunData.put(runID, generationalFitness);
		    	}
		    	else
		    	{
		    		HashMap<Integer,Double> generationalFitness = new HashMap<Integer,Double>();
		    		generationalFitness.put(generation, datavalue);
		    		RunData.put(runID, generationalFitness);
		    	}
		    	
		      	
		    }
		    
		    rs.close();
		    stmt.close();
		    c.close();    
	    } 
	    catch ( Exception e ) 
	    {
	      // Any failure, such as a missing driver, table or column, prints the exception and exits
	      // with status 0, so callers never receive a partly filled map.
	      System.err.println( e.getClass().getName() + ": " + e.getMessage() );
	      System.exit(0);
	    }
	    
	    return RunData;
	}
	
	//builds one series per run; the entries of each run are removed from runData as they are read
	public ArrayList<XYSeries> getRunDataForIDs(ArrayList<String> runIDs, HashMap<String, HashMap<Integer,Double>> runData)
	{
		ArrayList<XYSeries> allSeries = new ArrayList<XYSeries>();
		for(String runID : runIDs)
		{
			if(runData.containsKey(runID))
			{
				// An XYSeries created with only a key sorts its points by x, so generations appear
				// in order even though the HashMap iterates in no set order.
				XYSeries current = new XYSeries(runID);	
				
				Iterator it = runData.get(runID).entrySet().iterator();
			    while (it.hasNext()) 
			    {
			        Map.Entry pairs = (Map.Entry)it.next();
			        current.add((Integer)pairs.getKey(), (Double)pairs.getValue());
			        it.remove();
			    }
				
				allSeries.add(current);
			}
		}
		
		return allSeries;
	}
	
	/**
	 * Averages all listed runs per generation into a single series named Fitness, returned as a
	 * one-element list. Each ID must be a key of runData, because its map is read without a check.
	 * Like getRunDataForIDs, it empties the inner maps. A generation that appears in fewer runs is
	 * averaged over only those runs.
	 */
	public ArrayList<XYSeries> getRunAveragesForIDs(ArrayList<String> runIDs, HashMap<String, HashMap<Integer,Double>> runData)
	{
		ArrayList<XYSeries> averageSeries = new ArrayList<XYSeries>();
		
		// Holds a running sum per generation, which the final loop turns into the mean;
		// generationCounter holds how many runs added to each sum.
		HashMap<Integer, Double> averagePerGeneration = new HashMap<Integer, Double>();
		HashMap<Integer, Integer> generationCounter = new HashMap<Integer, Integer>();
		
		for(String runID : runIDs)
		{
			Iterator it = runData.get(runID).entrySet().iterator();
		    while (it.hasNext()) 
		    {
		        Map.Entry pairs = (Map.Entry)it.next();
		        
		        if(averagePerGeneration.containsKey(pairs.getKey()))
		        {
		        	double currentValue = averagePerGeneration.get(pairs.getKey());
		        	int currentCount = generationCounter.get(pairs.getKey());
		        	
		        	currentValue += (Double)pairs.getValue();
		        	currentCount++;
		        	
		        	averagePerGeneration.put((Integer)pairs.getKey(), currentValue);
		        	generationCounter.put((Integer)pairs.getKey(), currentCount);
		        }
		        else
		        {
		        	averagePerGeneration.put((Integer)pairs.getKey(), (Double)pairs.getValue());
		        	generationCounter.put((Integer)pairs.getKey(),1);
		        }
		        
		        
		       
		        it.remove();
		    }
		}
		
		System.out.println("Avg Size: " + averagePerGeneration.size());
		
		XYSeries averages = new XYSeries("Fitness");
		
		// Example: generation 3 with values 2.0 and 4.0 from two runs has a total of 6.0 and a
		// count of 2, giving 3.0. Replacing the value of an existing key does not change the key
		// set, so this iteration is not disturbed.
		for(int generation : averagePerGeneration.keySet())
		{
			double total = averagePerGeneration.get(generation);
			averagePerGeneration.put(generation, total / generationCounter.get(generation));
			averages.add(generation, total / generationCounter.get(generation));
		}
		
		averageSeries.add(averages);
		
		return averageSeries;
	}
	
	//averages the runs of each of the six experiments per generation
	public HashMap<String, HashMap<Integer,Double>> groupSensorRuns(String databaseFile, DataType datatype)
	{
		// Builds the keys Experiment 1 to Experiment 6. Each key maps a generation to the SQL
		// average over every run whose RUN_ID contains a colon, a space and that experiment
		// number. Only average, champ and globalchamp select a column; any other datatype stores 0
		// for every generation.
		HashMap<String, HashMap<Integer,Double>> RunData = new HashMap<String, HashMap<Integer,Double>>();
		
		Connection c = null;
	    Statement stmt = null;
	    
	    // Opens a fresh connection for each of the six experiments and closes it before the next
	    // iteration.
	    for(int i = 1 ; i < 7 ; i++)
	    {
	    	String runName = "Experiment " + i;
	    	try 
		    {	    	
		    	Class.forName("org.sqlite.JDBC");
		    	c = DriverManager.getConnection(databaseFile);
	
			    stmt = c.createStatement();
			    // GROUP BY yields one row per generation, and the column aliases let the reads
			    // below use the same names as getRunData.
			    ResultSet rs = stmt.executeQuery("select generation, avg(AVERAGE_FITNESS) as AVERAGE_FITNESS, avg(GLOBAL_CHAMP_FITNESS) as GLOBAL_CHAMP_FITNESS, avg(CHAMP_FITNESS) as CHAMP_FITNESS from fitness_logging where run_id like '%: "+i+"%' group by generation;");
			    
			    while ( rs.next() )
			    {  
			    	int generation = rs.getInt("GENERATION");
			    	double averageFitness = rs.getDouble("AVERAGE_FITNESS");
			    	double champFitness = rs.getDouble("CHAMP_FITNESS");
			    	double globalChampFitness = rs.getDouble("GLOBAL_CHAMP_FITNESS");
	
			    	double datavalue = 0;
			    	switch(datatype)
			    	{
			    		case average:
			    			datavalue = averageFitness;
			    			break;
			    		case champ:
			    			datavalue = champFitness;
			    			break;
			    		case globalchamp:
			    			datavalue = globalChampFitness;
			    			break;
			    	}
			    	
			    	if(RunData.containsKey(runName))
			    	{
			    		HashMap<Integer,Double> generationalFitness = RunData.get(runName);
			    		generationalFitness.put(generation, datavalue);
			    		RunData.put(runName, generationalFitness);
			    	}
			    	else
			    	{
			    		HashMap<Integer,Double> generationalFitness = new HashMap<Integer,Double>();
			    		generationalFitness.put(generation, datavalue);
			    		RunData.put(runName, generationalFitness);
			    	}
			    	
			      	
			    }
			    
			    rs.close();
			    stmt.close();
			    c.close();    
		    } 
		    catch ( Exception e ) 
		    {
		      System.err.println( e.getClass().getName() + ": " + e.getMessage() );
		      System.exit(0);
		    }
	    }
	    
	    return RunData;
	}
	
	//load simulation run IDs
	public ArrayList<String> getRunIDs(String databaseFile)
	{
		ArrayList<String> runIDs = new ArrayList<String>();
		
		Connection c = null;
	    Statement stmt = null;
	    try 
	    {
	    	Class.forName("org.sqlite.JDBC");
	    	c = DriverManager.getConnection(databaseFile);

		    stmt = c.createStatement();
		    ResultSet rs = stmt.executeQuery( "SELECT DISTINCT SIMULATION_RESULTS.RUN_ID FROM SIMULATION_RESULTS;" );
		    
		    while ( rs.next() )
		    {  
		    	String runID = rs.getString("RUN_ID");
		    	runIDs.add(runID);
		    }
		    
		    System.out.println(runIDs.size());
		    
		    rs.close();
		    stmt.close();
		    c.close(); 
		    
		    return runIDs;
	    } 
	    catch ( Exception e ) 
	    {
	      System.err.println( e.getClass().getName() + ": " + e.getMessage() );
	      System.exit(0);
	    }
	    
	    return runIDs;
	}
	
	public static void main(String[] arg)
	{
		// These two values choose which database file is opened and whether raw runs or experiment
		// averages are charted; they are set here, not taken from the arguments.
		ResultType res = ResultType.Sensor;
		DisplayType disp = DisplayType.Raw;
		
		// USERPROFILE is a Windows environment variable; if it is unset, string concatenation puts
		// the text null into the path.
		String userprofile = System.getenv("USERPROFILE");
		String databaseFile = "";
	
		
		switch(res)
		{
			case Controller:
				databaseFile = "jdbc:sqlite:"+userprofile+"/AppData/LocalLow/UCTMSc/Self_driving/Controller.db";
				break;
			case Sensor:
				databaseFile = "jdbc:sqlite:"+userprofile+"/AppData/LocalLow/UCTMSc/Self_driving/Sensor.db";
				break;
		}

		SimulationResults_CarSensors s = new SimulationResults_CarSensors();
		ArrayList<String> runIDs = null ;
		
		boolean legend = false;
		
		HashMap<String, HashMap<Integer,Double>> avgFitness = null;
		HashMap<String, HashMap<Integer,Double>> champFitness = null;
		HashMap<String, HashMap<Integer,Double>> globalFitness = null;
		switch(disp)
		{
		// Raw mode draws one line per run with the legend turned off, and the run IDs come from
		// the database.
		case Raw:
			legend = false;
			//load simulation info
			runIDs = s.getRunIDs(databaseFile);
			
			//obtain results
			avgFitness = s.getRunData(databaseFile, DataType.average);
			champFitness = s.getRunData(databaseFile, DataType.champ);
			globalFitness = s.getRunData(databaseFile, DataType.globalchamp);
			break;
		// These names must match the keys built by groupSensorRuns exactly, or getRunDataForIDs
		// finds nothing for them.
		case ExperimentAverages:
			legend = true;
			runIDs = new ArrayList<String>();
			for(int i = 1;i < 7;i++)
			{
				runIDs.add("Experiment "+i);
			}	
			
			avgFitness = s.groupSensorRuns(databaseFile, DataType.average);
			champFitness = s.groupSensorRuns(databaseFile, DataType.champ);
			globalFitness = s.groupSensorRuns(databaseFile, DataType.globalchamp);
			break;
		
		}
		// New-champion flags are always loaded per run, but they are charted only in Raw mode
		// below, where runIDs holds the matching run IDs.
		HashMap<String, HashMap<Integer,Double>> newChamp = s.getRunData(databaseFile, DataType.newchamp);
		
		
		// Each call empties the map it is given, which is why every metric has its own map loaded
		// above.
		ArrayList<XYSeries> avgFitnessSeries = s.getRunDataForIDs(runIDs, avgFitness);
		ArrayList<XYSeries> champFitnessSeries = s.getRunDataForIDs(runIDs, champFitness);
		ArrayList<XYSeries> globalFitnessSeries = s.getRunDataForIDs(runIDs, globalFitness);
		ArrayList<XYSeries> newChampSeries = s.getRunDataForIDs(runIDs, newChamp);
	
		JFreeChart averageFitnessChart;
		JFreeChart champFitnessChart;
		JFreeChart globalFitnessChart;
		
		XYSeriesCollection averageFitnessDataSet = new XYSeriesCollection();
		XYSeriesCollection champFitnessDataSet = new XYSeriesCollection();
		XYSeriesCollection globalFitnessDataSet = new XYSeriesCollection();
		
		for(XYSeries current : avgFitnessSeries)
		{
			averageFitnessDataSet.addSeries(current);
		}
		for(XYSeries current : champFitnessSeries)
		{
			champFitnessDataSet.addSeries(current);
		}
		for(XYSeries current : globalFitnessSeries)
		{
			globalFitnessDataSet.addSeries(current);
		}
		
		// The three boolean arguments are legend, tooltips and URLs, so only the legend changes
		// with the display mode.
		averageFitnessChart = ChartFactory.createXYLineChart("Average Fitness per Generation","Generation","Average Fitness",averageFitnessDataSet,PlotOrientation.VERTICAL,legend,true,false);
		champFitnessChart = ChartFactory.createXYLineChart("Champ Fitness per Generation","Generation","Generational Champ Fitness",champFitnessDataSet,PlotOrientation.VERTICAL,legend,true,false);
		globalFitnessChart = ChartFactory.createXYLineChart("Global Champ Fitness per Generation","Generation","Global Champ Fitness",globalFitnessDataSet,PlotOrientation.VERTICAL,legend,true,false);

		
		// Frames are placed on a grid of 640 by 360 cells: x moves right one cell per frame and
		// resets to 0 when y drops a row. In Raw Sensor mode this puts new champion at (0,0),
		// average at (640,0), champ at (1280,0) and global at (0,360).
		int w = 640;
		int h = 360;
		int x = 0;
		int y = 0;
		
		if(disp == DisplayType.Raw)
		{
			XYSeriesCollection newChampDataSet = new XYSeriesCollection();
			for(XYSeries current : newChampSeries)
			{
				newChampDataSet.addSeries(current);
			}
			JFreeChart newChampChart = ChartFactory.createXYLineChart("New Champion Found per Generation","Generation","New Champion Found",newChampDataSet,PlotOrientation.VERTICAL,legend,true,false);
			
			
			ChartFrame newChampFrame = new ChartFrame("New Champion", newChampChart);
			newChampFrame.setVisible(true);
			newChampFrame.setLocation(x, y);
			newChampFrame.setSize(w, h);
			x+=w;
		}
		else
		{
			// Experiment averages are drawn as smooth spline curves; raw runs keep the chart's
			// default straight-line renderer.
			averageFitnessChart.getXYPlot().setRenderer(new XYSplineRenderer());
			champFitnessChart.getXYPlot().setRenderer(new XYSplineRenderer());
			globalFitnessChart.getXYPlot().setRenderer(new XYSplineRenderer());
		}
		
		ChartFrame avgFitnessFrame = new ChartFrame("Average Fitness", averageFitnessChart);
		avgFitnessFrame.setVisible(true);
		avgFitnessFrame.setLocation(x, y);
		avgFitnessFrame.setSize(w, h);
		x+=w;
		
		ChartFrame champFitnessFrame = new ChartFrame("Generational Champ Fitness", champFitnessChart);
		champFitnessFrame.setVisible(true);
		champFitnessFrame.setLocation(x, y);
		champFitnessFrame.setSize(w, h);
		
		// Starts the second row of the grid after two or three frames on the first row.
		x = 0;
		y += h;
		
		
		ChartFrame globalFitnessFrame = new ChartFrame("Global Champ Fitness", globalFitnessChart);
		globalFitnessFrame.setVisible(true);
		globalFitnessFrame.setLocation(x, y);
		globalFitnessFrame.setSize(w, h);
		x+=w;
		
		
	
		// Complexity charts are built only for the controller database and continue the grid after
		// the global champion frame. In Raw mode, champion complexity goes at (640,360), then
		// average complexity at (0,720) and max complexity at (640,720).
		if(res == ResultType.Controller)
		{
			HashMap<String, HashMap<Integer,Double>> champComplexity = s.getRunData(databaseFile,DataType.champcomplexity);
			HashMap<String, HashMap<Integer,Double>> averageComplexity = s.getRunData(databaseFile,DataType.averagecomplexity);
			HashMap<String, HashMap<Integer,Double>> maxComplexity = s.getRunData(databaseFile,DataType.maxcomplexity);
			
			ArrayList<XYSeries> champComplexitySeries = s.getRunDataForIDs(runIDs, champComplexity);
			ArrayList<XYSeries> averageComplexitySeries = s.getRunDataForIDs(runIDs, averageComplexity);
			ArrayList<XYSeries> maxComplexitySeries = s.getRunDataForIDs(runIDs, maxComplexity);
			
			XYSeriesCollection champComplexityDataSet = new XYSeriesCollection();
			XYSeriesCollection averageComplexityDataSet = new XYSeriesCollection();
			XYSeriesCollection maxComplexityDataSet = new XYSeriesCollection();
			
			for(XYSeries current : champComplexitySeries)
			{
				champComplexityDataSet.addSeries(current);
			}
			for(XYSeries current : averageComplexitySeries)
			{
				averageComplexityDataSet.addSeries(current);
			}
			for(XYSeries current : maxComplexitySeries)
			{
				maxComplexityDataSet.addSeries(current);
			}
			
			JFreeChart champComplexityChart = ChartFactory.createXYLineChart("Champion Complexity per Generation","Generation","Complexity",champComplexityDataSet,PlotOrientation.VERTICAL,false,true,false);
			JFreeChart averageComplexityChart = ChartFactory.createXYLineChart("Average Complexity per Generation","Generation","Complexity",averageComplexityDataSet,PlotOrientation.VERTICAL,false,true,false);
			JFreeChart maxComplexityChart = ChartFactory.createXYLineChart("Maximum Complexity per Generation","Generation","Complexity",maxComplexityDataSet,PlotOrientation.VERTICAL,false,true,false);
			
			ChartFrame champComplexityFrame = new ChartFrame("Champ Complexity", champComplexityChart);
			champComplexityFrame.setVisible(true);
			champComplexityFrame.setLocation(x, y);
			champComplexityFrame.setSize(w, h);
			
			x = 0;
			y += h;
			
			ChartFrame averageComplexityFrame = new ChartFrame("Average Complexity", averageComplexityChart);
			averageComplexityFrame.setVisible(true);
			averageComplexityFrame.setLocation(x, y);
			averageComplexityFrame.setSize(w, h);
			x+=w;
			
			ChartFrame maxComplexityFrame = new ChartFrame("Max Complexity", maxComplexityChart);
			maxComplexityFrame.setVisible(true);
			maxComplexityFrame.setLocation(x, y);
			maxComplexityFrame.setSize(w, h);
		}
		
	}
	
	/**
	 * Raw charts each run separately; ExperimentAverages charts the six per-experiment averages
	 * from groupSensorRuns.
	 */
	public enum DisplayType
	{
		Raw,
		ExperimentAverages
	}
	
	/**
	 * Selects which of the two database files main opens.
	 */
	public enum ResultType
	{
		Controller,
		Sensor
	}
	
	/**
	 * Chooses the logged column that getRunData returns; groupSensorRuns picks a column only for
	 * the first three values.
	 */
	public enum DataType
	{
		average,
		champ,
		globalchamp,
		newchamp,
		
		champcomplexity,
		averagecomplexity,
		maxcomplexity
	}
}
