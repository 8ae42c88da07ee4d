package standin;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Stands in for the QR-code image service that the preinstalled "Issue QR Code" template asks for
 * ({@code <jira.baseurl>/qrcode?size=N&data=TEXT}): a PNG drawn by ZXing.
 */
public class QrCodeServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        int size = Integer.parseInt(request.getParameter("size") == null ? "150" : request.getParameter("size"));
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(String.valueOf(request.getParameter("data")), BarcodeFormat.QR_CODE, size, size);
        } catch (WriterException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_BINARY);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        response.setContentType("image/png");
        ImageIO.write(image, "png", response.getOutputStream());
    }
}
