/*
 * Checks the image store of VanzariBean against the deployed server, using two admins. Merging
 * images by UUID adds them or replaces their bytes, and a null image removes one. The second admin
 * can neither see nor change the first admin's images.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableList;

import ro.selretra.beans.VanzariBeanRemote;
import ro.selretra.entities.comercial.LobImage;
import ro.selretra.util.InvocationResult;

class ImageStoreIT {

	private static LobImage image(String uuid, byte... bytes) {
		LobImage image = new LobImage();
		image.setImageUUID(uuid);
		image.setImage(bytes);
		return image;
	}

	/**
	 * Merges the images in one call, fails the test unless it succeeded, and returns the update
	 * count the server reports.
	 */
	private static long merged(VanzariBeanRemote vanzari, LobImage... images) {
		InvocationResult result = vanzari.mergeImageLobs(ImmutableList.copyOf(images));
		assertTrue(result.statusOk(), result::toString);
		return result.extraLong(InvocationResult.UPDATE_COUNT_KEY);
	}

	@Test
	void imagesAreAddedChangedAndDeletedOnlyInTheirCompany() throws Exception {
		ItSupport.createAdmin("imagestoreit-a@it.test", "parola1");
		ItSupport.createAdmin("imagestoreit-b@it.test", "parola1");
		VanzariBeanRemote vanzari = ItSupport.remote("imagestoreit-a@it.test", "parola1", "VanzariBean", VanzariBeanRemote.class);
		VanzariBeanRemote other = ItSupport.remote("imagestoreit-b@it.test", "parola1", "VanzariBean", VanzariBeanRemote.class);

		assertEquals(2, merged(vanzari, image("logo", (byte) 1, (byte) 2), image("stampila", (byte) 3)));
		// Merging an existing UUID again counts one update and replaces its bytes without adding a
		// row, so two images remain.
		assertEquals(1, merged(vanzari, image("logo", (byte) 4)));
		Map<String, LobImage> stored = vanzari.allImageLobs().stream()
				.collect(Collectors.toMap(LobImage::getImageUUID, Function.identity()));
		assertEquals(2, stored.size());
		assertArrayEquals(new byte[] {4}, stored.get("logo").getImage());
		assertTrue(other.allImageLobs().isEmpty());

		LobImage logo = stored.get("logo");
		logo.setImage(new byte[] {5});
		// The second admin merges the first admin's logo, and nothing is updated.
		assertEquals(0, merged(other, logo));
		LobImage stampila = stored.get("stampila");
		stampila.setImage(null);
		// Both count as updates: logo gets the byte 5, and stampila, sent with a null image, is
		// gone from the listings afterwards.
		assertEquals(2, merged(vanzari, logo, stampila));

		ImmutableList<LobImage> left = vanzari.getImageLobs("logo", "stampila").asList();
		assertEquals(1, left.size());
		assertEquals("logo", left.get(0).getImageUUID());
		assertArrayEquals(new byte[] {5}, left.get(0).getImage());
		assertEquals(1, vanzari.allImageLobs().size());
	}
}
