// Stands in for the demos' OLAP servers: the Mondrian FoodMart XMLA server at
// http://localhost:8080/mondrian/xmla (MondrianDemo) and Microsoft SQL Server Analysis Services at
// http://localhost/olap/msmdpump.dll (SSASDemo). Both are Mondrian's XMLA servlet in Jetty 9.4, over
// the in-memory databases SampleData fills, with the catalogs FoodMart.xml and AdventureWorks.xml.
package com.obsator.pivot.stubs;

import java.net.InetSocketAddress;

import mondrian.xmla.impl.MondrianXmlaServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class OlapServer {
    private final Server foodMart;
    private final Server analysisServices;

    /**
     * Serves FoodMart at 127.0.0.1:foodMartPort/mondrian/xmla and Adventure Works DW at
     * 127.0.0.1:ssasPort/olap/msmdpump.dll; port 0 takes a free port.
     */
    public OlapServer(int foodMartPort, int ssasPort) throws Exception {
        SampleData.open(SampleData.FOODMART).close();
        SampleData.open(SampleData.ADVENTURE_WORKS).close();
        foodMart = serve(foodMartPort, "/mondrian", "/xmla", "MondrianFoodMart", SampleData.FOODMART, "FoodMart", "/FoodMart.xml");
        // The Adventure Works server is Mondrian too, so it reports provider Mondrian, where real
        // Analysis Services reports Microsoft's own provider.
        analysisServices = serve(ssasPort, "/olap", "/msmdpump.dll", "AdventureWorksDW", SampleData.ADVENTURE_WORKS,
                "Adventure Works DW", "/AdventureWorks.xml");
    }

    private static Server serve(int port, String context, String path, String dataSource, String jdbc, String catalog,
            String schema) throws Exception {
        // Mondrian's packaged XMLA servlet reads its data sources from a configuration file; here
        // the one entry is passed inline, with the catalog's schema as a class-path URL and a
        // SampleData HSQLDB database as its JDBC source.
        String config = "inline:<DataSources><DataSource>"
                + "<DataSourceName>Provider=Mondrian;DataSource=" + dataSource + ";</DataSourceName>"
                + "<DataSourceDescription>" + catalog + "</DataSourceDescription><URL>http://localhost" + context + path + "</URL>"
                + "<DataSourceInfo>Provider=mondrian;Jdbc=" + jdbc + ";JdbcUser=sa;JdbcPassword=;JdbcDrivers=" + SampleData.DRIVER + "</DataSourceInfo>"
                + "<ProviderName>Mondrian</ProviderName><ProviderType>MDP</ProviderType><AuthenticationMode>Unauthenticated</AuthenticationMode>"
                + "<Catalogs><Catalog name=\"" + catalog + "\"><Definition>" + OlapServer.class.getResource(schema)
                + "</Definition></Catalog></Catalogs></DataSource></DataSources>";
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler handler = new ServletContextHandler(server, context);
        ServletHolder holder = new ServletHolder(new MondrianXmlaServlet());
        holder.setInitParameter("DataSourcesConfig", config);
        handler.addServlet(holder, path);
        server.start();
        return server;
    }

    public int getFoodMartPort() {
        return ((ServerConnector) foodMart.getConnectors()[0]).getLocalPort();
    }

    public int getSsasPort() {
        return ((ServerConnector) analysisServices.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        foodMart.stop();
        analysisServices.stop();
    }

    public static void main(String[] args) throws Exception {
        OlapServer server = new OlapServer(8080, 80);
        System.out.println("FoodMart at http://localhost:" + server.getFoodMartPort() + "/mondrian/xmla, "
                + "Adventure Works DW at http://localhost:" + server.getSsasPort() + "/olap/msmdpump.dll");
        server.foodMart.join();
    }
}
