package com.dalbetra.ubersvn.services.graph;

import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.entities.RepositoryEntity;
import com.dalbetra.ubersvn.entities.RepositorySizeHistoryEntity;
import com.dalbetra.ubersvn.persistence.RepositoryEntityDAO;
import com.dalbetra.ubersvn.persistence.exceptions.JenkinsException;
import com.dalbetra.ubersvn.util.format.ByteSizeFormatter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Records the size on disk of every repository once a day and keeps, with each repository, the picture (PNG)
 * of its size over the last 90 days. Histories older than that are deleted.
 */
public class RepoGraphThread extends Thread {

    private static final Logger logger = Logger.getLogger(RepoGraphThread.class.getPackage().getName());

    private static final int WIDTH = 600;
    private static final int HEIGHT = 300;
    private static final int MARGIN = 50;

    private volatile boolean shutdown = false;

    public RepoGraphThread(String name) {
        super(name);
    }

    public void shutdown() {
        shutdown = true;
    }

    @Override
    public void run() {
        while (!shutdown) {
            try {
                recordSizes();
            } catch (JenkinsException e) {
                logger.error("Could not record the repository sizes: " + e.getMessage());
            }
            if (shutdown) {
                return;
            }
            try {
                Thread.sleep(Constants.oneDayMillis);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Draws the size graph of a repository from its recorded sizes.
     *
     * @param repoName name of the repository
     * @return the graph as PNG
     * @throws JenkinsException if the repository cannot be read
     */
    public static byte[] generateSizeGraph(String repoName) throws JenkinsException {
        RepositoryEntity repository = RepositoryEntityDAO.getInstance().getRepoWithSizeHistories(repoName);
        return drawGraph(repository.getName(), repository.getSizeHistories());
    }

    /**
     * Adds the current size to the history of every repository that is on disk and stores its new graph.
     */
    private static void recordSizes() throws JenkinsException {
        RepositoryEntityDAO repositories = RepositoryEntityDAO.getInstance();
        repositories.deleteOldSizeHistories();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (RepositoryEntity repository : repositories.getAllRepositoriesWithSizeHistories()) {
            File directory = new File(repository.getLocationOnDisk());
            if (!directory.isDirectory()) {
                continue;
            }
            RepositorySizeHistoryEntity size = new RepositorySizeHistoryEntity();
            size.setRepo(repository);
            size.setSizeInBytes(BigInteger.valueOf(FileUtils.sizeOfDirectory(directory)));
            size.setTime(now);
            repository.getSizeHistories().add(size);
            repository.setSizeGraphImage(drawGraph(repository.getName(), repository.getSizeHistories()));
            repositories.updateRepo(repository);
        }
    }

    /**
     * Draws the sizes as a line over time, with the largest size and the first and last dates as labels.
     */
    private static byte[] drawGraph(String title, Collection<RepositorySizeHistoryEntity> histories) {
        List<RepositorySizeHistoryEntity> points = new ArrayList<RepositorySizeHistoryEntity>(histories);
        points.sort(Comparator.comparing(RepositorySizeHistoryEntity::getTime));

        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.BLACK);
        g.drawString(title, MARGIN, MARGIN / 2);
        int left = MARGIN;
        int bottom = HEIGHT - MARGIN;
        int plotWidth = WIDTH - 2 * MARGIN;
        int plotHeight = HEIGHT - 2 * MARGIN;
        g.drawLine(left, bottom, left + plotWidth, bottom);
        g.drawLine(left, bottom, left, bottom - plotHeight);

        if (!points.isEmpty()) {
            long first = points.get(0).getTime().getTime();
            long last = points.get(points.size() - 1).getTime().getTime();
            long largest = 1;
            for (RepositorySizeHistoryEntity point : points) {
                largest = Math.max(largest, point.getSizeInBytes().longValue());
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
            g.drawString(ByteSizeFormatter.format(largest), 2, bottom - plotHeight - 5);
            g.drawString(dateFormat.format(points.get(0).getTime()), left, bottom + 15);
            String lastDate = dateFormat.format(points.get(points.size() - 1).getTime());
            g.drawString(lastDate, left + plotWidth - g.getFontMetrics().stringWidth(lastDate), bottom + 15);

            g.setColor(new Color(0x33, 0x66, 0xcc));
            g.setStroke(new BasicStroke(2f));
            int previousX = -1;
            int previousY = -1;
            for (RepositorySizeHistoryEntity point : points) {
                int x = left + (last == first ? plotWidth / 2
                        : (int) ((point.getTime().getTime() - first) * plotWidth / (last - first)));
                int y = bottom - (int) (point.getSizeInBytes().longValue() * plotHeight / largest);
                if (previousX >= 0) {
                    g.drawLine(previousX, previousY, x, y);
                }
                g.fillOval(x - 3, y - 3, 6, 6);
                previousX = x;
                previousY = y;
            }
        }
        g.dispose();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            // writing to memory does not fail
            logger.error("Could not draw the size graph of " + title + ": " + e.getMessage());
        }
        return png.toByteArray();
    }
}
